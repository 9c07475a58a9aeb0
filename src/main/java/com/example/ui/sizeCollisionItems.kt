package com.example.ui

import com.example.model.MediaItem

/**
 * Hashed items still count toward a size group but are never returned.
 */
fun sizeCollisionItems(mergedMap: LinkedHashMap<Long, MediaItem>): List<MediaItem> {
    // Non-empty items that share their byte size with at least one other item and have no hash yet.
    return mergedMap.values
        .filter { it.sizeBytes > 0 }
        .groupBy { it.sizeBytes }
        .values
        .filter { it.size >= 2 }
        .flatten()
        .filter { it.sha256.isNullOrBlank() }
}
