package com.example.ui

/**
 * Swallows repository errors emitted by clearGroupSelection.
 */
internal suspend fun clearStoredGroupSelection(model: GroundhogCleanViewModel, groupId: String) {
    // runCatching discards every Throwable, including cancellation, so this never throws.
    runCatching { model.repository.clearGroupSelection(groupId) }
}
