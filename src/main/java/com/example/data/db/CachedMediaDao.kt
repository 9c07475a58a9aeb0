/*
 * Gives Room access to the cached_media table: reading every row once or as a stream, writing rows
 * in bulk with replace on conflict, and deleting by a list of ids.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CachedMediaDao {

    @Query("SELECT * FROM cached_media")
    suspend fun getAll(): List<CachedMediaEntity>

    @Query("SELECT * FROM cached_media")
    fun observeAll(): Flow<List<CachedMediaEntity>>

    /**
     * A row whose mediaId already exists is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CachedMediaEntity>)

    @Query("DELETE FROM cached_media WHERE mediaId IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
