package com.example.ui

import com.example.data.toCachedEntity
import com.example.model.MediaItem

/**
 * Persist the analysed [batchUpdates] to the media cache.  Failures are returned as a [Result]
 * rather than thrown.
 */
suspend fun GroundhogCleanViewModel.upsertCachedBatch(batchUpdates: List<MediaItem>): Result<Unit> =
    runCatching {
        // Any exception from the entity mapping or the repository call becomes a failed Result.
        repository.upsertCachedBatch(batchUpdates.map { it.toCachedEntity() })
    }
