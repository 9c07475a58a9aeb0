/*
 * Removes trashed ids through the repository, swallowing any failure so callers continue.
 */
package com.example.ui

internal suspend fun GroundhogCleanViewModel.removeTrashed(trashedIds: List<Long>) {
    runCatching { repository.removeDeletedMedia(trashedIds) }
}
