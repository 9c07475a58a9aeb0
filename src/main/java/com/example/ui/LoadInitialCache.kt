package com.example.ui

import android.util.Log
import com.example.data.toMediaItem
import com.example.model.MediaItem

/**
 * Loads the cached media items, selections and keeper choices from the repository.
 * Falls back to empty results if any of the reads fails.
 */
internal suspend fun loadInitialCache(model: GroundhogCleanViewModel): Triple<List<MediaItem>, Map<String, Set<Long>>, Map<String, Long>> {
    return try {
        val cached = model.repository.getAllCached()
        val items = cached.map { it.toMediaItem() }
        val selections = model.repository.getSelectionsMap()
        val keepers = model.repository.getKeeperChoices()
        Triple(items, selections, keepers)
    } catch (t: Throwable) {
        Log.w("GroundhogViewModel", "Failed loading initial cache", t)
        // Callers cannot tell a failed load from an empty cache.
        Triple(emptyList(), emptyMap(), emptyMap())
    }
}
