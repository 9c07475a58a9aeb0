/*
 * Upserts hashed items as cached entities on the IO dispatcher, returning any failure as a Result
 * instead of throwing.
 */
package com.example.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.data.toCachedEntity
import com.example.model.MediaItem

internal suspend fun GroundhogCleanViewModel.saveHashedUpdates(
    hashedUpdates: List<MediaItem>,
) = withContext(Dispatchers.IO) {
    runCatching { repository.upsertCachedBatch(hashedUpdates.map { it.toCachedEntity() }) }
}
