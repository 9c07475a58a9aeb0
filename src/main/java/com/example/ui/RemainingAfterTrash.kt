/*
 * Lists the current UI items whose ids are not in the trashed set.
 */
package com.example.ui

import com.example.model.MediaItem

fun remainingAfterTrash(
    model: GroundhogCleanViewModel,
    trashedIdSet: HashSet<Long>,
): List<MediaItem> {
    return model._uiState.value.allItems.filterNot { trashedIdSet.contains(it.id) }
}
