package com.example.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Failures are swallowed; the caller only needs the call to finish.
internal suspend fun GroundhogCleanViewModel.setRestInSet(groupId: String, updatedSet: Set<Long>): Unit =
    withContext(Dispatchers.IO) {
        // The result is discarded, so callers cannot tell whether the selection was stored.
        runCatching { repository.setGroupSelection(groupId, updatedSet) }
    }
