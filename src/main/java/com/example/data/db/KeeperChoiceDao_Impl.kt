/*
 * Implements KeeperChoiceDao on a RoomDatabase, reading and writing the keeper_choices table with
 * statements it prepares and closes itself. upsert runs in a write transaction and uses an insert
 * adapter built once in init. deleteByMediaIds sizes its IN list to match the list passed in.
 * observeAll and getAll share the same mapping of setKey and keeperMediaId: the first is a Flow
 * that runs again when keeper_choices is invalidated, the second is a single read-only query.
 * Neither read has an ORDER BY, so row order is left to SQLite.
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

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName",
    "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName",
    "REDUNDANT_PROJECTION", "USELESS_CAST", "DEPRECATION", "PrivatePropertyName", "unused")
public class KeeperChoiceDao_Impl(
  __db: RoomDatabase,
) : KeeperChoiceDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfKeeperChoiceEntity: EntityInsertAdapter<KeeperChoiceEntity>
  init {
    this.__db = __db
    // Binds setKey and then keeperMediaId to the two placeholders; INSERT OR REPLACE means a row
    // that conflicts on an existing key is replaced instead of making the call fail.
    this.__insertAdapterOfKeeperChoiceEntity = object : EntityInsertAdapter<KeeperChoiceEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `keeper_choices` (`setKey`,`keeperMediaId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KeeperChoiceEntity) {
        statement.bindText(1, entity.setKey)
        statement.bindLong(2, entity.keeperMediaId)
      }
    }
  }

  /**
   * Writes one choice per call, each in its own write transaction.
   */
  public override suspend fun upsert(choice: KeeperChoiceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKeeperChoiceEntity.insert(_connection, choice)
  }

  public override fun observeAll(): Flow<List<KeeperChoiceEntity>> {
    val _sql: String = "SELECT * FROM keeper_choices"
    // Any write to keeper_choices through Room, whether from upsert or deleteByMediaIds, makes
    // this flow query again and emit the full table.
    return createFlow(__db, false, arrayOf("keeper_choices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfSetKey: Int = getColumnIndexOrThrow(_stmt, "setKey")
        val _columnIndexOfKeeperMediaId: Int = getColumnIndexOrThrow(_stmt, "keeperMediaId")
        val _result: MutableList<KeeperChoiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KeeperChoiceEntity
          val _tmpSetKey: String
          _tmpSetKey = _stmt.getText(_columnIndexOfSetKey)
          val _tmpKeeperMediaId: Long
          _tmpKeeperMediaId = _stmt.getLong(_columnIndexOfKeeperMediaId)
          _item = KeeperChoiceEntity(_tmpSetKey,_tmpKeeperMediaId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<KeeperChoiceEntity> {
    val _sql: String = "SELECT * FROM keeper_choices"
    // Read-only and outside a transaction, this gives one snapshot of the table.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSetKey: Int = getColumnIndexOrThrow(_stmt, "setKey")
        val _columnIndexOfKeeperMediaId: Int = getColumnIndexOrThrow(_stmt, "keeperMediaId")
        val _result: MutableList<KeeperChoiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KeeperChoiceEntity
          val _tmpSetKey: String
          _tmpSetKey = _stmt.getText(_columnIndexOfSetKey)
          val _tmpKeeperMediaId: Long
          _tmpKeeperMediaId = _stmt.getLong(_columnIndexOfKeeperMediaId)
          _item = KeeperChoiceEntity(_tmpSetKey,_tmpKeeperMediaId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByMediaIds(mediaIds: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM keeper_choices WHERE keeperMediaId IN (")
    val _inputSize: Int = mediaIds.size
    // mediaIds [7, 8] gives IN (?,?), and the loop below binds 7 to index 1 and 8 to index 2.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Runs the DELETE once, removing every row whose keeperMediaId matches any listed id.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both columns are a String and a Long, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
