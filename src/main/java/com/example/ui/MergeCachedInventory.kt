/*
 * Builds a map of every inventory item by id, using the cached copy when its size and modified
 * time match and it is fully analysed, with display and location fields refreshed from the scan.
 * Items with no such cache hit, or whose cached analysis version is outdated, also go into the
 * returned analysis list.
 */
package com.example.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.data.db.CachedMediaEntity
import com.example.data.toMediaItem
import com.example.model.CURRENT_ANALYSIS_VERSION
import com.example.model.MediaItem

// Reuses cached analysis for unchanged items and collects the ones still needing analysis, newest first.
internal suspend fun mergeCachedInventory(
    inventory: List<MediaItem>,
    cachedById: Map<Long, CachedMediaEntity>,
): Pair<LinkedHashMap<Long, MediaItem>, MutableList<MediaItem>> = withContext(Dispatchers.Default) {
    // The LinkedHashMap keeps the returned map in inventory order.
    val mergedMap = LinkedHashMap<Long, MediaItem>(inventory.size)
    val itemsNeedingAnalysis = mutableListOf<MediaItem>()
    for (fresh in inventory) {
        val cached = cachedById[fresh.id]
        if (cached != null &&
            cached.sizeBytes == fresh.sizeBytes &&
            cached.dateModifiedSec == fresh.dateModifiedSec &&
            cached.isFullyAnalysed
        ) {
            val restored = cached.toMediaItem().copy(
                uri = fresh.uri,
                displayName = fresh.displayName,
                mimeType = fresh.mimeType,
                relativePath = fresh.relativePath,
                bucketName = fresh.bucketName,
                isFavorite = fresh.isFavorite,
                sourceFolder = fresh.sourceFolder,
            )
            mergedMap[fresh.id] = restored
            // A cache hit from an older analysis version keeps its restored data but is queued for
            // analysis again.
            if (restored.analysisVersion < CURRENT_ANALYSIS_VERSION) {
                itemsNeedingAnalysis += restored
            }
        } else {
            mergedMap[fresh.id] = fresh
            itemsNeedingAnalysis += fresh
        }
    }
    itemsNeedingAnalysis.sortByDescending { it.effectiveTimestampMillis }
    mergedMap to itemsNeedingAnalysis
}
