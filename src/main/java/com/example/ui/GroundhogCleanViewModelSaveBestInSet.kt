/*
 * Persists the keeper choice, then the group's selection only if it changed and isn't the custom
 * review group; failures are ignored.
 */
package com.example.ui

internal suspend fun GroundhogCleanViewModel.saveBestInSet(
    currentSet: Set<Long>,
    updatedSet: Set<Long>,
    groupId: String,
    setKey: String,
    newKeeperId: Long,
) {
    runCatching { repository.saveKeeperChoice(setKey, newKeeperId) }
    if (currentSet != updatedSet && groupId != GroundhogCleanViewModel.CUSTOM_REVIEW_ID) {
        runCatching { repository.setGroupSelection(groupId, updatedSet) }
    }
}
