/*
 * A group_selection row with the composite key (groupId, mediaId): one isSelected flag per media
 * item per group.
 */
package com.example.data.db

import androidx.room.Entity

@Entity(
    tableName = "group_selection",
    primaryKeys = ["groupId", "mediaId"]
)
data class GroupSelectionEntity(
    val groupId: String,
    val mediaId: Long,
    val isSelected: Boolean
)
