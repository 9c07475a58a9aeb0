/*
 * Implements DemoMediaDao on a RoomDatabase by preparing, binding and closing its own SQLite
 * statements against the demo_media table. The write methods insertAll, deleteByIds and clearAll
 * run through performSuspending as read-write transactions. getAll runs as a read-only query
 * outside a transaction. observeAll wraps the same row mapping in a Flow that runs again whenever
 * demo_media is invalidated. The only shared state is the database and an insert adapter built
 * once in init; each method opens its own statement on the connection it is given.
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
public class DemoMediaDao_Impl(
    __db: RoomDatabase,
) : DemoMediaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDemoMediaEntity: EntityInsertAdapter<DemoMediaEntity>
  init {
    this.__db = __db
    // Built once in init and reused by insertAll; the three placeholders are bound in the order
    // mediaId, uriString, createdAt, and OR REPLACE overwrites any existing row with the same
    // mediaId key.
    this.__insertAdapterOfDemoMediaEntity = object : EntityInsertAdapter<DemoMediaEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `demo_media` (`mediaId`,`uriString`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DemoMediaEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindText(2, entity.uriString)
        statement.bindLong(3, entity.createdAt)
      }
    }
  }

  /**
   * Inserts the whole list inside one write transaction; an empty list runs no inserts.
   */
  public override suspend fun insertAll(items: List<DemoMediaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDemoMediaEntity.insert(_connection, items)
  }

  public override fun observeAll(): Flow<List<DemoMediaEntity>> {
    // Newest first: rows with createdAt 300, 100 and 200 are emitted as 300, 200, 100.
    val _sql: String = "SELECT * FROM demo_media ORDER BY createdAt DESC"
    // The flow is tied to demo_media, so each write to that table through Room, including
    // insertAll, deleteByIds and clearAll, makes the query run again and emit a fresh list.
    return createFlow(__db, false, arrayOf("demo_media")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name on each run, so the mapping does not depend on the column
        // order SELECT * returns; a missing column throws instead of reading the wrong one.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfUriString: Int = getColumnIndexOrThrow(_stmt, "uriString")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DemoMediaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DemoMediaEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpUriString: String
          _tmpUriString = _stmt.getText(_columnIndexOfUriString)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DemoMediaEntity(_tmpMediaId,_tmpUriString,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<DemoMediaEntity> {
    // There is no ORDER BY here, so unlike observeAll the row order is left to SQLite.
    val _sql: String = "SELECT * FROM demo_media"
    // Read-only and outside a transaction, unlike the write methods in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfUriString: Int = getColumnIndexOrThrow(_stmt, "uriString")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DemoMediaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DemoMediaEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpUriString: String
          _tmpUriString = _stmt.getText(_columnIndexOfUriString)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DemoMediaEntity(_tmpMediaId,_tmpUriString,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByIds(ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM demo_media WHERE mediaId IN (")
    val _inputSize: Int = ids.size
    // Adds one comma-separated placeholder per id, so ids [4, 9, 12] give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameters start at 1, so the first id binds to index 1 and the last to index
      // ids.size, matching the placeholders built above.
      var _argIndex: Int = 1
      try {
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    // With no WHERE clause, this removes every row in demo_media.
    val _sql: String = "DELETE FROM demo_media"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is a Long or a String, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
