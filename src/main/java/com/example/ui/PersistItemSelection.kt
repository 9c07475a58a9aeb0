package com.example.ui

/**
 * Writes one item's selected flag for a group through the view model's repository, swallowing any
 * exception the write throws.
 */
internal suspend fun persistItemSelection(model: GroundhogCleanViewModel, groupId: String, itemId: Long, nextSelected: Boolean) {
        runCatching {
            model.repository.setItemSelected(
                              groupId,
                              itemId,
                              nextSelected
                            )
        }
    }
