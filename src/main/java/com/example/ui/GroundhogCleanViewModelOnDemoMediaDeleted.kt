package com.example.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun GroundhogCleanViewModel.processDemoMediaDeleted(deletedIds: List<Long>) {
    // Storage cleanup finishes first; its errors are swallowed, so the UI still drops the items.
    withContext(Dispatchers.IO) {
        clearDemoMedia(deletedIds)
    }
    val idSet = deletedIds.toHashSet()
    // Filtering runs on Default, off the caller's thread.
    val remaining = withContext(Dispatchers.Default) {
        remainingAfterDelete(idSet)
    }
    _uiState.update { s ->
        s.copy(
            allItems = remaining,
            // Fresh demo state: only the preset is carried over
            demoState = DemoGenerationState(
                selectedPreset = s.demoState.selectedPreset,
                isGenerating = false,
                statusMessage = "Removed ${deletedIds.size} demo items",
                isError = false,
            ),
        )
    }
    recomputeAnalysisOutputs(remaining, applyMissingDefaults = false)
}
