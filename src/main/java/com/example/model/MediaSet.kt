/*
 * Groups media under one set key: a single keeper plus others, whose sizes sum to the reclaimable
 * bytes.
 */
package com.example.model

data class MediaSet(
    val setKey: String,
    val keeper: MediaItem,
    val others: List<MediaItem>
) {
    val allItems: List<MediaItem> get() = listOf(keeper) + others
    val reclaimableBytes: Long get() = others.sumOf { it.sizeBytes }
    val totalBytes: Long get() = allItems.sumOf { it.sizeBytes }
}
