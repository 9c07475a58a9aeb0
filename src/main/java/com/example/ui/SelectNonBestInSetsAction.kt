package com.example.ui

import com.example.model.MediaGroup

/**
 * Stores safeIds for the group, just as selectAllSafeInGroup does.
 */
suspend fun selectNonBestInSets(
    model: GroundhogCleanViewModel,
    group: MediaGroup,
    safeIds: Set<Long>,
) {
    // Failures while storing the selection are ignored.
    runCatching {
        model.repository.setGroupSelection(group.id, safeIds)
    }
}
