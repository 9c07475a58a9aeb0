package com.example.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

internal suspend fun GroundhogCleanViewModel.processDemoMediaDeleted(deletedIds: List<Long>) {
    // Storage cleanup finishes first; its errors are swallowed, so the UI still drops the items.
    withContext(Dispatchers.IO) {
        clearDemoMedia(deletedIds)
    }
    val idSet = deletedIds.toHashSet()
    val source = _uiState.value.allItems
    // Filtering runs on Default, off the caller's thread.
    val remaining = withContext(Dispatchers.Default) {
        remainingAfterDelete(idSet)
    }
    val updated = _uiState.updateAndGet { s ->
        s.copy(
            // A list that another coroutine replaced meanwhile is filtered anew, so its changes stay.
            allItems = if (s.allItems === source) remaining
            else s.allItems.filterNot { it.id in idSet },
            // Fresh demo state: only the preset is carried over
            demoState = DemoGenerationState(
                selectedPreset = s.demoState.selectedPreset,
                isGenerating = false,
                statusMessage = "Removed ${deletedIds.size} demo items",
                isError = false,
            ),
        )
    }
    recomputeAnalysisOutputs(updated.allItems, applyMissingDefaults = false)
}
