/*
 * Implements SelectionDao over a RoomDatabase. Insert adapters, built once in init, hold the
 * INSERT OR REPLACE SQL and the column bindings for the two entity types. Each DAO method runs its
 * work on a database connection through performSuspending or createFlow. Booleans are stored as 1
 * or 0 and read back as true for any nonzero value. Reads prepare a statement, find columns by
 * name, step through rows into a list and close the statement in finally, while deletes bind
 * arguments, step once and close through use.
 */
package com.example.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class SelectionDao_Impl(
  __db: RoomDatabase,
) : SelectionDao {
  /**
   * Supplies the connections and transactions used by every method below.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfGroupInitStateEntity: EntityInsertAdapter<GroupInitStateEntity>

  private val __insertAdapterOfGroupSelectionEntity: EntityInsertAdapter<GroupSelectionEntity>
  /**
   * The adapters are created once here and reused for every insert, so each adapter's SQL column
   * order must match its bind indices.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGroupInitStateEntity = object : EntityInsertAdapter<GroupInitStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_init_state` (`groupId`,`defaultsApplied`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupInitStateEntity) {
        statement.bindText(1, entity.groupId)
        // SQLite has no boolean type, so true is written as 1 and false as 0.
        val _tmp: Int = if (entity.defaultsApplied) 1 else 0
        statement.bindLong(2, _tmp.toLong())
      }
    }
    this.__insertAdapterOfGroupSelectionEntity = object : EntityInsertAdapter<GroupSelectionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_selections` (`groupId`,`mediaId`,`isSelected`) VALUES (?,?,?)"

      // Example: GroupSelectionEntity("g1", 42, true) binds "g1" to index 1, 42 to index 2 and 1
      // to index 3.
      protected override fun bind(statement: SQLiteStatement, entity: GroupSelectionEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindLong(2, entity.mediaId)
        val _tmp: Int = if (entity.isSelected) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
  }

  /**
   * Read-only false and transaction true run the insert as a write inside a transaction.
   */
  public override suspend fun upsertInitState(state: GroupInitStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupInitStateEntity.insert(_connection, state)
  }

  public override suspend fun upsertSelection(selection: GroupSelectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupSelectionEntity.insert(_connection, selection)
  }

  /**
   * The whole list goes in within one transaction, so an exception partway through rolls back the
   * batch.
   */
  public override suspend fun upsertSelections(selections: List<GroupSelectionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupSelectionEntity.insert(_connection, selections)
  }

  public override fun observeSelected(): Flow<List<GroupSelectionEntity>> {
    val _sql: String = "SELECT * FROM group_selections WHERE isSelected = 1"
    // With transaction false, createFlow watches group_selections and re-runs this block each time
    // that table is invalidated, emitting a fresh list.
    return createFlow(__db, false, arrayOf("group_selections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * fixes no column order, and a missing
        // column throws.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _result: MutableList<GroupSelectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupSelectionEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          // Any nonzero stored value reads as selected, which matches the 1 or 0 that the insert
          // adapter writes.
          _tmpIsSelected = _tmp != 0
          _item = GroupSelectionEntity(_tmpGroupId,_tmpMediaId,_tmpIsSelected)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSelected(): List<GroupSelectionEntity> {
    val _sql: String = "SELECT * FROM group_selections WHERE isSelected = 1"
    // Runs read-only and outside a transaction, giving a one-time snapshot of the same rows that
    // observeSelected emits.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _result: MutableList<GroupSelectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupSelectionEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          _item = GroupSelectionEntity(_tmpGroupId,_tmpMediaId,_tmpIsSelected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllInitStates(): List<GroupInitStateEntity> {
    val _sql: String = "SELECT * FROM group_init_state"
    // Returns every init-state row, and an empty table gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDefaultsApplied: Int = getColumnIndexOrThrow(_stmt, "defaultsApplied")
        val _result: MutableList<GroupInitStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupInitStateEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpDefaultsApplied: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDefaultsApplied).toInt()
          // For example, a stored 1 yields defaultsApplied true and a stored 0 yields false.
          _tmpDefaultsApplied = _tmp != 0
          _item = GroupInitStateEntity(_tmpGroupId,_tmpDefaultsApplied)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearGroup(groupId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_selections WHERE groupId = ?"
    // use closes the statement after the single step that runs the delete.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      // A groupId with no rows deletes nothing and does not fail.
      _stmt.step()
    }
  }

  public override suspend fun deleteByMediaIds(mediaIds: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM group_selections WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    // Appends one comma-separated ? per id, so three ids give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item in mediaIds) {
        // Bind indices start at 1 and follow list order, so index n holds the nth id.
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to a String, Long or Boolean field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
