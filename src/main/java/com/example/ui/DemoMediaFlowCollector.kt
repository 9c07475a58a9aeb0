package com.example.ui

import com.example.data.db.DemoMediaEntity
import kotlinx.coroutines.flow.update

/**
 * Per-emission body for demoMediaFlow collection.
 * Updates `_uiState` with the fresh demo-media list.
 */
internal fun emitDemoMedia(model: GroundhogCleanViewModel, list: List<DemoMediaEntity>) {
    // update retries the lambda if state changes concurrently; copy replaces only demoItems.
    model._uiState.update { s ->
        s.copy(
            demoItems = list,
        )
    }
}
