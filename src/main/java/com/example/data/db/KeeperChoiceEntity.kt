/*
 * Room row in keeper_choices mapping each setKey to one keeperMediaId.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "keeper_choices")
data class KeeperChoiceEntity(
    @PrimaryKey
    val setKey: String,
    val keeperMediaId: Long,
)
