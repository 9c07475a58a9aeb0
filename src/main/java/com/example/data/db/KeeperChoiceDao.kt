/*
 * Room DAO over keeper_choices. upsert replaces a conflicting row, observeAll streams the table,
 * getAll reads it once, and deleteByMediaIds removes rows whose keeperMediaId appears in the list.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KeeperChoiceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(choice: KeeperChoiceEntity)

    @Query("SELECT * FROM keeper_choices")
    fun observeAll(): Flow<List<KeeperChoiceEntity>>

    @Query("SELECT * FROM keeper_choices")
    suspend fun getAll(): List<KeeperChoiceEntity>

    @Query("DELETE FROM keeper_choices WHERE keeperMediaId IN (:mediaIds)")
    suspend fun deleteByMediaIds(mediaIds: List<Long>)
}
