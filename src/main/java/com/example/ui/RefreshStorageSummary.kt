/*
 * Builds a storage summary from image and video byte totals and counts, with the media-stats flag
 * taken from the caller rather than from permission state.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StorageSummary

fun refreshStorageSummary(
    items: List<MediaItem>,
    model: GroundhogCleanViewModel,
    hasMediaStats: Boolean,
): StorageSummary {
    // Items of other types count toward neither total.
    val photos = items.filter { it.mediaType == MediaType.IMAGE }
    val videos = items.filter { it.mediaType == MediaType.VIDEO }
    return model.storageStatsProvider.buildSummary(
        photoBytes = photos.sumOf { it.sizeBytes },
        photoCount = photos.size,
        videoBytes = videos.sumOf { it.sizeBytes },
        videoCount = videos.size,
        hasMediaStats = hasMediaStats
    )
}
