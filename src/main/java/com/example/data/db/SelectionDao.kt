/*
 * Declares Room access to two tables: group_init_state rows hold a defaultsApplied flag per group,
 * and group_selections rows flag media within a group as selected. Inserts replace conflicting
 * rows, and reads return only selected rows or every init-state row.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SelectionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInitState(state: GroupInitStateEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSelection(selection: GroupSelectionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSelections(selections: List<GroupSelectionEntity>)

    /**
     * Re-emits whenever group_selections changes, unlike getAllSelected, which reads once.
     */
    @Query("SELECT * FROM group_selections WHERE isSelected = 1")
    fun observeSelected(): Flow<List<GroupSelectionEntity>>

    @Query("SELECT * FROM group_selections WHERE isSelected = 1")
    suspend fun getAllSelected(): List<GroupSelectionEntity>

    @Query("SELECT * FROM group_init_state")
    suspend fun getAllInitStates(): List<GroupInitStateEntity>

    @Query("DELETE FROM group_selections WHERE groupId = :groupId")
    suspend fun clearGroup(groupId: String)

    /**
     * The list size sets how many placeholders are bound, and an empty list deletes nothing.
     */
    @Query("DELETE FROM group_selections WHERE mediaId IN (:mediaIds)")
    suspend fun deleteByMediaIds(mediaIds: List<Long>)
}
