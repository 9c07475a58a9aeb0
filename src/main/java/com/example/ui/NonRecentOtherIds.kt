package com.example.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.model.MediaGroup

// Ids of the non-best items in all sets of the group, leaving out those from the last seven days.
internal suspend fun nonRecentOtherIds(group: MediaGroup): Set<Long> =
    withContext(Dispatchers.Default) {
        // Read the clock once so every item is tested against the same instant.
        val nowMs = System.currentTimeMillis()
        group.sets
            .flatMap { it.others }
            .filterNot { it.isWithinLastSevenDays(nowMs) }
            .map { it.id }
            .toSet()
    }
