package com.example.ui

import com.example.data.db.DemoMediaEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Per-entity callback for createDemoPhotos.
 * Increments the created counter, then inserts on the IO dispatcher with a NonCancellable guard.
 */
internal suspend fun onDemoItemCreated(
    createdSoFar: Ref.IntRef,
    model: GroundhogCleanViewModel,
    entity: DemoMediaEntity,
) {
    // Counted before the insert, so the count includes an entity whose insert later fails.
    createdSoFar.element++
    withContext(NonCancellable + Dispatchers.IO) {
        // NonCancellable lets a started insert finish even if the caller is cancelled.
        addDemoMedia(model, entity)
    }
}
