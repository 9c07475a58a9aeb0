package com.example.ui

import com.example.data.db.DemoMediaEntity
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Per-entity callback for createDemoPhotos.
 * Increments the created counter, then inserts on the IO dispatcher with a NonCancellable guard.
 */
internal suspend fun onDemoItemCreated(
    createdSoFar: AtomicInteger,
    model: GroundhogCleanViewModel,
    entity: DemoMediaEntity,
) {
    // Counted before the insert, so the count includes an entity whose insert later fails.
    createdSoFar.incrementAndGet()
    withContext(NonCancellable + Dispatchers.IO) {
        // NonCancellable lets a started insert finish even if the caller is cancelled.
        addDemoMedia(model, entity)
    }
}
