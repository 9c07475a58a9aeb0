package com.example.ui

import com.example.model.MediaGroup

/**
 * Only group.id is read from group, and safeIds is stored as given.
 */
suspend fun selectAllSafeInGroup(
    model: GroundhogCleanViewModel,
    group: MediaGroup,
    safeIds: Set<Long>,
) {
    // Failures while storing the selection are ignored.
    runCatching {
        model.repository.setGroupSelection(group.id, safeIds)
    }
}
