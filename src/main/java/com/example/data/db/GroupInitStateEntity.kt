/*
 * One group_init_state row per groupId string, holding a single defaultsApplied flag.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "group_init_state")
data class GroupInitStateEntity(
    @PrimaryKey val groupId: String,
    val defaultsApplied: Boolean
)
