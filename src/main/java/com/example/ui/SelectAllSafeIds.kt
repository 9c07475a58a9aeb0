package com.example.ui

import com.example.model.MediaGroup
import com.example.model.MediaItem

fun selectAllSafeIds(group: MediaGroup): Set<Long> {
    // The time is read once, so every item is judged against the same instant.
    val now = System.currentTimeMillis()
    val keeperIds = group.keeperIds
    // Safe items are those that are neither keepers nor from the last seven days.
    return group.items
        .filterNot { it.id in keeperIds || it.isWithinLastSevenDays(now) }
        .map { it.id }
        .toSet()
}
