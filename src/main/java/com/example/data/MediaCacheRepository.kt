/*
 * Keeps cached media, per-group selections, keeper choices per set key and demo media in one
 * database, with a separate DAO for each area. Reads come as suspend snapshots or as Flows mapped
 * into lists, booleans and maps, and batch writes skip empty input. Deleting media first removes
 * thumbnail files for the matching cached rows, then purges the same ids from all four tables.
 * Each group's state has two parts: an init-state row that records whether defaults were applied,
 * and one selection row per media id.
 */
package com.example.data

import com.example.data.db.AppDatabase
import com.example.data.db.CachedMediaDao
import com.example.data.db.CachedMediaEntity
import com.example.data.db.DemoMediaDao
import com.example.data.db.DemoMediaEntity
import com.example.data.db.GroupInitStateEntity
import com.example.data.db.GroupSelectionEntity
import com.example.data.db.KeeperChoiceDao
import com.example.data.db.KeeperChoiceEntity
import com.example.data.db.SelectionDao
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MediaCacheRepository(private val db: AppDatabase) {
    private val cachedDao: CachedMediaDao = db.cachedMediaDao()
    private val selectionDao: SelectionDao = db.selectionDao()
    private val keeperDao: KeeperChoiceDao = db.keeperChoiceDao()
    private val demoDao: DemoMediaDao = db.demoMediaDao()

    // === Demo Media Flows (Reactive) ===
    val demoMediaFlow: Flow<List<DemoMediaEntity>> = demoDao.observeAll()
    /**
     * Emits true once the demo table has at least one row.
     */
    val hasDemoMediaFlow: Flow<Boolean> = demoDao.observeAll().map { it.isNotEmpty() }
    /**
     * If several rows shared a setKey, associate keeps the last one.
     */
    val keeperChoicesFlow: Flow<Map<String, Long>> = keeperDao.observeAll().map { list ->
        list.associate { it.setKey to it.keeperMediaId }
    }

    // === Media Cache ===
    suspend fun getAllCached(): List<CachedMediaEntity> = cachedDao.getAll()

    suspend fun upsertCachedBatch(items: List<CachedMediaEntity>) {
        if (items.isNotEmpty()) cachedDao.upsertAll(items)
    }

    suspend fun removeDeletedMedia(mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        val idSet = mediaIds.toHashSet()
        // Loads every cached row and filters in memory; the hash set keeps each membership check
        // constant time.
        val cached = cachedDao.getAll().filter { it.mediaId in idSet }
        cached.forEach { media ->
            val file = media.smallThumbPath
            if (file != null) {
                // Failures are swallowed, so a missing or locked thumbnail file never stops the
                // database cleanup below.
                runCatching { File(file).delete() }
            }
        }
        // Remove in chunks of 500 ids
        mediaIds.chunked(500).forEach {
            // Each chunk clears the same ids from all four tables; for example, 1,200 ids give
            // chunks of 500, 500 and 200.
            cachedDao.deleteByIds(it)
            selectionDao.deleteByMediaIds(it)
            keeperDao.deleteByMediaIds(it)
            demoDao.deleteByIds(it)
        }
    }

    // === Selection Management ===
    suspend fun getSelectionsMap(): Map<String, Set<Long>> {
        // Groups with no selected rows are absent from the map rather than mapped to an empty set.
        return selectionDao.getAllSelected()
            .groupBy { it.groupId }
            .mapValues { (_, items) -> items.map { it.mediaId }.toSet() }
    }

    /**
     * A group with an init-state row whose defaultsApplied is false is left out.
     */
    suspend fun getInitializedGroups(): Set<String> {
        return selectionDao.getAllInitStates()
            .filter { it.defaultsApplied }
            .map { it.groupId }
            .toSet()
    }

    /**
     * Unlike setGroupSelection, this does not clear the group first, so existing selection rows
     * stay.
     */
    suspend fun markGroupDefaultsApplied(groupId: String, selectedIds: Set<Long>) {
        selectionDao.upsertInitState(GroupInitStateEntity(groupId, defaultsApplied = true))
        if (selectedIds.isNotEmpty()) {
            selectionDao.upsertSelections(
                selectedIds.map { GroupSelectionEntity(groupId, it, isSelected = true) }
            )
        }
    }

    suspend fun setItemSelected(groupId: String, mediaId: Long, selected: Boolean) {
        selectionDao.upsertSelection(GroupSelectionEntity(groupId, mediaId, isSelected = selected))
    }

    /**
     * Clearing first makes the stored selection exactly selectedIds; an empty set still leaves the
     * group counted by getInitializedGroups.
     */
    suspend fun setGroupSelection(groupId: String, selectedIds: Set<Long>) {
        selectionDao.clearGroup(groupId)
        selectionDao.upsertInitState(GroupInitStateEntity(groupId, defaultsApplied = true))
        if (selectedIds.isEmpty()) return
        selectionDao.upsertSelections(
            selectedIds.map { GroupSelectionEntity(groupId, it, isSelected = true) }
        )
    }

    /**
     * Has the same effect as setGroupSelection with an empty set.
     */
    suspend fun clearGroupSelection(groupId: String) {
        selectionDao.clearGroup(groupId)
        selectionDao.upsertInitState(GroupInitStateEntity(groupId, defaultsApplied = true))
    }

    // === Keeper Choices ===
    suspend fun getKeeperChoices(): Map<String, Long> {
        return keeperDao.getAll().associate { it.setKey to it.keeperMediaId }
    }

    suspend fun saveKeeperChoice(setKey: String, keeperMediaId: Long) {
        keeperDao.upsert(KeeperChoiceEntity(setKey, keeperMediaId))
    }

    // === Demo Media ===
    suspend fun addDemoMedia(items: List<DemoMediaEntity>) {
        if (items.isNotEmpty()) demoDao.insertAll(items)
    }

    suspend fun getAllDemoMedia(): List<DemoMediaEntity> = demoDao.getAll()

    /**
     * Touches only the demo table, unlike removeDeletedMedia, which also clears the cache,
     * selections, keeper choices and thumbnail files.
     */
    suspend fun clearDemoMediaByIds(ids: List<Long>) {
        if (ids.isEmpty()) return
        ids.chunked(500).forEach { demoDao.deleteByIds(it) }
    }
}
