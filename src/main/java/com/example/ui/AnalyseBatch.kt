package com.example.ui

import android.app.Application

import com.example.model.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Concurrently analyse a [batch] of unanalysed items under the shared concurrency [semaphore].
 * Returns the items with newly-populated analysis fields, in input order.
 */
internal suspend fun GroundhogCleanViewModel.analyseBatch(
    batch: List<MediaItem>,
    mergedMap: LinkedHashMap<Long, MediaItem>,
    semaphore: Semaphore,
    appContext: Application,
): List<MediaItem> {
    // coroutineScope waits for every child. If one child throws, its siblings are cancelled and
    // the failure is rethrown here.
    return coroutineScope {
        batch.map { unanalysed ->
            // Use the latest version of the item from the map if available
            val latest = mergedMap[unanalysed.id] ?: unanalysed
            // Each item gets its own IO coroutine. The semaphore caps how many run at once, and
            // awaitAll keeps the input order.
            async(Dispatchers.IO) {
                analyseBatchItem(semaphore, latest, appContext)
            }
        }.awaitAll()
    }
}
