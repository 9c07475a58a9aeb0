/*
 * Runs two repository removals by id; the first failing doesn't stop the second.
 */
package com.example.ui

internal suspend fun GroundhogCleanViewModel.clearDemoMedia(deletedIds: List<Long>) {
    runCatching { repository.clearDemoMediaByIds(deletedIds) }
    runCatching { repository.removeDeletedMedia(deletedIds) }
}
