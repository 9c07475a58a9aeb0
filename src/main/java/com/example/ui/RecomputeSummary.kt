/*
 * Splits items into images and videos and passes their byte totals and counts to the storage stats
 * provider to build a summary.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StorageSummary

fun recomputeSummary(
    items: List<MediaItem>,
    model: GroundhogCleanViewModel,
    state: GroundhogUiState,
): StorageSummary {
    val photos = items.filter { it.mediaType == MediaType.IMAGE }
    val videos = items.filter { it.mediaType == MediaType.VIDEO }
    // Stats count as available when there is any media access or any loaded item.
    return model.storageStatsProvider.buildSummary(
        photoBytes = photos.sumOf { it.sizeBytes },
        photoCount = photos.size,
        videoBytes = videos.sumOf { it.sizeBytes },
        videoCount = videos.size,
        hasMediaStats = state.permissionStatus.hasAnyAccess || items.isNotEmpty()
    )
}
