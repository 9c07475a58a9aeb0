/*
 * Declares data access for demo media rows: a Flow that streams the full list, plus suspend calls
 * to read, insert, clear or delete rows by id.
 */
package com.example.data.db

import kotlinx.coroutines.flow.Flow

interface DemoMediaDao {
    fun observeAll(): Flow<List<DemoMediaEntity>>

    suspend fun getAll(): List<DemoMediaEntity>

    suspend fun insertAll(items: List<DemoMediaEntity>)

    suspend fun clearAll()

    suspend fun deleteByIds(ids: List<Long>)
}
