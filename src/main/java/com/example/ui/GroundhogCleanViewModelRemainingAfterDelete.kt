/*
 * Filters the current UI items, dropping ids in the set; an empty set keeps all.
 */
package com.example.ui

import com.example.model.MediaItem

internal fun GroundhogCleanViewModel.remainingAfterDelete(idSet: HashSet<Long>): List<MediaItem> =
    _uiState.value.allItems.filterNot { it.id in idSet }
