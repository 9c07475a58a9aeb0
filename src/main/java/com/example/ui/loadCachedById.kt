/*
 * Loads all cached rows keyed by media ID and deletes rows whose IDs are absent from the given
 * inventory. Any exception in loading or deleting yields an empty map.
 */
package com.example.ui

import android.util.Log
import com.example.data.db.CachedMediaEntity
import com.example.model.MediaItem

suspend fun GroundhogCleanViewModel.loadCachedById(
    inventory: List<MediaItem>
): Map<Long, CachedMediaEntity> {
    return runCatching {
        val allCached = repository.getAllCached()

        // When two rows share a mediaId, the later row wins.
        val map = allCached.associateBy { it.mediaId }

        // Drop cached rows whose media ID no longer appears in the live inventory.
        val activeIds = inventory.map { it.id }.toSet()
        val deletedIds = map.keys.filterNot { it in activeIds }
        if (deletedIds.isNotEmpty()) {
            repository.removeDeletedMedia(deletedIds)
        }

        map
    }.getOrElse { e ->
        Log.w("GroundhogViewModel", "Cache reconciliation failed, scanning fresh", e)
        emptyMap()
    }
}
