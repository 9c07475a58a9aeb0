/*
 * Stores and reads CachedMediaEntity rows in the cached_media table of a Room database,
 * implementing CachedMediaDao. Writes go through one insert adapter, built once in init, which
 * binds all 27 entity fields to 27 numbered parameters in a fixed column order; because the
 * statement is INSERT OR REPLACE, a row that conflicts with an existing key is replaced as a
 * whole. Reads come in two forms: observeAll returns a Flow that re-runs its query whenever
 * cached_media is invalidated, and getAll runs once as a suspend call. Both reads map columns by
 * name back into the entity, turning stored 0/1 integers into booleans and SQL NULL into Kotlin
 * null for the nullable fields. deleteByIds builds an IN clause with one placeholder per id before
 * it opens a connection.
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

@Suppress(
    "CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNREACHABLE_CODE",
)
/**
 * Every query and write runs through the RoomDatabase passed in here, so an instance is only as
 * usable as that database.
 */
public class CachedMediaDao_Impl(
    __db: RoomDatabase,
) : CachedMediaDao {
    /**
     * Supplies connections to performSuspending and the invalidation tracking that createFlow
     * relies on to re-emit after writes.
     */
    private val __db: RoomDatabase

    /**
     * Built once and reused by every upsertAll call, so the insert SQL and the binding logic live
     * in one place for all writes.
     */
    private val __insertAdapterOfCachedMediaEntity: EntityInsertAdapter<CachedMediaEntity>
    init {
        this.__db = __db
        // createQuery and bind must agree: 27 column names, 27 placeholders, and bind indices 1 to
        // 27 in the same order. A new entity field has to be added to both, and to the two read
        // mappings below, or the row is written or read misaligned.
        this.__insertAdapterOfCachedMediaEntity = object : EntityInsertAdapter<CachedMediaEntity>() {
            // REPLACE deletes the conflicting row and inserts the new one, so every column,
            // including analysis results such as sha256 or sharpnessScore, takes the value in the
            // passed entity; nothing from the old row is kept.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `cached_media` (`mediaId`,`sizeBytes`,`dateModifiedSec`,`uriString`,`displayName`,`mimeType`,`relativePath`,`bucketName`,`mediaType`,`isFavorite`,`durationMillis`,`sourceFolder`,`sha256`,`dhash`,`hasDhash`,`sharpnessScore`,`meanLuma`,`pixelWidth`,`pixelHeight`,`shootingTimestamp`,`dateSource`,`hasCaptureTime`,`captureTimeReason`,`analysisVersion`,`smallThumbPath`,`isFullyAnalysed`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // SQLite parameter indices start at 1, so index 1 is mediaId and index 27 is
            // updatedAt, matching the column list above position by position.
            protected override fun bind(statement: SQLiteStatement, entity: CachedMediaEntity) {
                statement.bindLong(1, entity.mediaId)
                statement.bindLong(2, entity.sizeBytes)
                statement.bindLong(3, entity.dateModifiedSec)
                statement.bindText(4, entity.uriString)
                statement.bindText(5, entity.displayName)
                statement.bindText(6, entity.mimeType)
                statement.bindText(7, entity.relativePath)
                statement.bindText(8, entity.bucketName)
                statement.bindText(9, entity.mediaType)
                // Booleans are stored as integers: true binds 1 and false binds 0. Reading turns
                // any non-zero value back into true.
                val _tmp: Int = if (entity.isFavorite) 1 else 0
                statement.bindLong(10, _tmp.toLong())
                statement.bindLong(11, entity.durationMillis)
                statement.bindText(12, entity.sourceFolder)
                // The nullable property is copied into a local so the compiler can smart-cast it
                // to non-null for bindText; a null binds an explicit SQL NULL instead.
                val _tmpSha256: String? = entity.sha256
                if (_tmpSha256 == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpSha256)
                }
                // Same null handling as sha256, but for a Long: a null dhash stores NULL,
                // otherwise the 64-bit value is bound as is.
                val _tmpDhash: Long? = entity.dhash
                if (_tmpDhash == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, _tmpDhash)
                }
                // hasDhash is written as its own 0/1 column, independent of whether dhash itself
                // is null.
                val _tmp_1: Int = if (entity.hasDhash) 1 else 0
                statement.bindLong(15, _tmp_1.toLong())
                // Nullable doubles go through bindDouble when present; a null score stays NULL in
                // the column.
                val _tmpSharpnessScore: Double? = entity.sharpnessScore
                if (_tmpSharpnessScore == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindDouble(16, _tmpSharpnessScore)
                }
                val _tmpMeanLuma: Double? = entity.meanLuma
                if (_tmpMeanLuma == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindDouble(17, _tmpMeanLuma)
                }
                // Int dimensions are widened to Long for binding. On read they are narrowed with
                // toInt(), so only values that fit in an Int round-trip unchanged.
                statement.bindLong(18, entity.pixelWidth.toLong())
                statement.bindLong(19, entity.pixelHeight.toLong())
                statement.bindLong(20, entity.shootingTimestamp)
                statement.bindText(21, entity.dateSource)
                val _tmp_2: Int = if (entity.hasCaptureTime) 1 else 0
                statement.bindLong(22, _tmp_2.toLong())
                statement.bindText(23, entity.captureTimeReason)
                // analysisVersion follows the same Int-to-Long widening, and is narrowed back with
                // toInt() on read.
                statement.bindLong(24, entity.analysisVersion.toLong())
                val _tmpSmallThumbPath: String? = entity.smallThumbPath
                if (_tmpSmallThumbPath == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindText(25, _tmpSmallThumbPath)
                }
                // isFullyAnalysed uses the same 0/1 encoding as the other boolean columns.
                val _tmp_3: Int = if (entity.isFullyAnalysed) 1 else 0
                statement.bindLong(26, _tmp_3.toLong())
                statement.bindLong(27, entity.updatedAt)
            }
        }
    }

    /**
     * Runs as a write (isReadOnly false) inside a transaction (inTransaction true), so the whole
     * list is inserted atomically: if one row fails, none of the list is committed. An empty list
     * writes no rows.
     */
    public override suspend fun upsertAll(items: List<CachedMediaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCachedMediaEntity.insert(_connection, items)
    }

    /**
     * Emits the full table as a list, then queries and emits again each time cached_media is
     * invalidated, for example after upsertAll or deleteByIds. The query block runs without a
     * surrounding transaction.
     */
    public override fun observeAll(): Flow<List<CachedMediaEntity>> {
        // Newest shootingTimestamp comes first: stored values 100, 300 and 200 are emitted as 300,
        // 200, 100. SQLite leaves the order of rows with equal timestamps undefined.
        val _sql: String = "SELECT * FROM cached_media ORDER BY shootingTimestamp DESC"
        return createFlow(__db, false, arrayOf("cached_media")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are looked up by name once per query, not per row.
                // getColumnIndexOrThrow throws if the table lacks a column, so a schema mismatch
                // fails the query instead of reading the wrong column.
                val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
                val _columnIndexOfDateModifiedSec: Int = getColumnIndexOrThrow(_stmt, "dateModifiedSec")
                val _columnIndexOfUriString: Int = getColumnIndexOrThrow(_stmt, "uriString")
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
                val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
                val _columnIndexOfBucketName: Int = getColumnIndexOrThrow(_stmt, "bucketName")
                val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
                val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
                val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
                val _columnIndexOfSourceFolder: Int = getColumnIndexOrThrow(_stmt, "sourceFolder")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfDhash: Int = getColumnIndexOrThrow(_stmt, "dhash")
                val _columnIndexOfHasDhash: Int = getColumnIndexOrThrow(_stmt, "hasDhash")
                val _columnIndexOfSharpnessScore: Int = getColumnIndexOrThrow(_stmt, "sharpnessScore")
                val _columnIndexOfMeanLuma: Int = getColumnIndexOrThrow(_stmt, "meanLuma")
                val _columnIndexOfPixelWidth: Int = getColumnIndexOrThrow(_stmt, "pixelWidth")
                val _columnIndexOfPixelHeight: Int = getColumnIndexOrThrow(_stmt, "pixelHeight")
                val _columnIndexOfShootingTimestamp: Int = getColumnIndexOrThrow(_stmt, "shootingTimestamp")
                val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
                val _columnIndexOfHasCaptureTime: Int = getColumnIndexOrThrow(_stmt, "hasCaptureTime")
                val _columnIndexOfCaptureTimeReason: Int = getColumnIndexOrThrow(_stmt, "captureTimeReason")
                val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysisVersion")
                val _columnIndexOfSmallThumbPath: Int = getColumnIndexOrThrow(_stmt, "smallThumbPath")
                val _columnIndexOfIsFullyAnalysed: Int = getColumnIndexOrThrow(_stmt, "isFullyAnalysed")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                // An empty table yields an empty list, never null.
                val _result: MutableList<CachedMediaEntity> = mutableListOf()
                // step() moves to the next row and returns false once the rows are exhausted,
                // which ends the loop.
                while (_stmt.step()) {
                    val _item: CachedMediaEntity
                    val _tmpMediaId: Long
                    _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
                    val _tmpSizeBytes: Long
                    _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
                    val _tmpDateModifiedSec: Long
                    _tmpDateModifiedSec = _stmt.getLong(_columnIndexOfDateModifiedSec)
                    val _tmpUriString: String
                    // Non-null String fields are read directly with getText; only the nullable
                    // fields below check for NULL first.
                    _tmpUriString = _stmt.getText(_columnIndexOfUriString)
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpMimeType: String
                    _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
                    val _tmpRelativePath: String
                    _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
                    val _tmpBucketName: String
                    _tmpBucketName = _stmt.getText(_columnIndexOfBucketName)
                    val _tmpMediaType: String
                    _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
                    val _tmpIsFavorite: Boolean
                    val _tmp: Int
                    // The stored integer is read as Long, narrowed to Int and compared with zero,
                    // so 0 maps to false and any other value maps to true.
                    _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
                    _tmpIsFavorite = _tmp != 0
                    val _tmpDurationMillis: Long
                    _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
                    val _tmpSourceFolder: String
                    _tmpSourceFolder = _stmt.getText(_columnIndexOfSourceFolder)
                    val _tmpSha256: String?
                    if (_stmt.isNull(_columnIndexOfSha256)) {
                        _tmpSha256 = null
                    } else {
                        _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    }
                    val _tmpDhash: Long?
                    if (_stmt.isNull(_columnIndexOfDhash)) {
                        _tmpDhash = null
                    } else {
                        _tmpDhash = _stmt.getLong(_columnIndexOfDhash)
                    }
                    val _tmpHasDhash: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfHasDhash).toInt()
                    _tmpHasDhash = _tmp_1 != 0
                    val _tmpSharpnessScore: Double?
                    if (_stmt.isNull(_columnIndexOfSharpnessScore)) {
                        _tmpSharpnessScore = null
                    } else {
                        _tmpSharpnessScore = _stmt.getDouble(_columnIndexOfSharpnessScore)
                    }
                    val _tmpMeanLuma: Double?
                    if (_stmt.isNull(_columnIndexOfMeanLuma)) {
                        _tmpMeanLuma = null
                    } else {
                        _tmpMeanLuma = _stmt.getDouble(_columnIndexOfMeanLuma)
                    }
                    val _tmpPixelWidth: Int
                    // toInt() keeps only the low 32 bits, so a stored value outside the Int range
                    // would not read back as written.
                    _tmpPixelWidth = _stmt.getLong(_columnIndexOfPixelWidth).toInt()
                    val _tmpPixelHeight: Int
                    _tmpPixelHeight = _stmt.getLong(_columnIndexOfPixelHeight).toInt()
                    val _tmpShootingTimestamp: Long
                    _tmpShootingTimestamp = _stmt.getLong(_columnIndexOfShootingTimestamp)
                    val _tmpDateSource: String
                    _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
                    val _tmpHasCaptureTime: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfHasCaptureTime).toInt()
                    _tmpHasCaptureTime = _tmp_2 != 0
                    val _tmpCaptureTimeReason: String
                    _tmpCaptureTimeReason = _stmt.getText(_columnIndexOfCaptureTimeReason)
                    val _tmpAnalysisVersion: Int
                    // analysisVersion is read with the same Long-to-Int narrowing as the pixel
                    // dimensions.
                    _tmpAnalysisVersion = _stmt.getLong(_columnIndexOfAnalysisVersion).toInt()
                    val _tmpSmallThumbPath: String?
                    if (_stmt.isNull(_columnIndexOfSmallThumbPath)) {
                        _tmpSmallThumbPath = null
                    } else {
                        _tmpSmallThumbPath = _stmt.getText(_columnIndexOfSmallThumbPath)
                    }
                    val _tmpIsFullyAnalysed: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsFullyAnalysed).toInt()
                    _tmpIsFullyAnalysed = _tmp_3 != 0
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // Arguments are positional, so their order must match CachedMediaEntity's
                    // constructor parameters, which is also the order of the insert column list.
                    _item = CachedMediaEntity(_tmpMediaId,_tmpSizeBytes,_tmpDateModifiedSec,_tmpUriString,_tmpDisplayName,_tmpMimeType,_tmpRelativePath,_tmpBucketName,_tmpMediaType,_tmpIsFavorite,_tmpDurationMillis,_tmpSourceFolder,_tmpSha256,_tmpDhash,_tmpHasDhash,_tmpSharpnessScore,_tmpMeanLuma,_tmpPixelWidth,_tmpPixelHeight,_tmpShootingTimestamp,_tmpDateSource,_tmpHasCaptureTime,_tmpCaptureTimeReason,_tmpAnalysisVersion,_tmpSmallThumbPath,_tmpIsFullyAnalysed,_tmpUpdatedAt)
                    _result.add(_item)
                }
                // The list is the block's result, and createFlow emits it for this run of the
                // query.
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or a row
                // mapping throws.
                _stmt.close()
            }
        }
    }

    /**
     * Reads once as a read-only call (isReadOnly true) with no transaction. Without ORDER BY, row
     * order is whatever SQLite returns, so callers that need an order must sort the result
     * themselves.
     */
    public override suspend fun getAll(): List<CachedMediaEntity> {
        val _sql: String = "SELECT * FROM cached_media"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // This mapping repeats the one in observeAll column for column; a schema change
                // has to be mirrored in both.
                val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
                val _columnIndexOfDateModifiedSec: Int = getColumnIndexOrThrow(_stmt, "dateModifiedSec")
                val _columnIndexOfUriString: Int = getColumnIndexOrThrow(_stmt, "uriString")
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
                val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
                val _columnIndexOfBucketName: Int = getColumnIndexOrThrow(_stmt, "bucketName")
                val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
                val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
                val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
                val _columnIndexOfSourceFolder: Int = getColumnIndexOrThrow(_stmt, "sourceFolder")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfDhash: Int = getColumnIndexOrThrow(_stmt, "dhash")
                val _columnIndexOfHasDhash: Int = getColumnIndexOrThrow(_stmt, "hasDhash")
                val _columnIndexOfSharpnessScore: Int = getColumnIndexOrThrow(_stmt, "sharpnessScore")
                val _columnIndexOfMeanLuma: Int = getColumnIndexOrThrow(_stmt, "meanLuma")
                val _columnIndexOfPixelWidth: Int = getColumnIndexOrThrow(_stmt, "pixelWidth")
                val _columnIndexOfPixelHeight: Int = getColumnIndexOrThrow(_stmt, "pixelHeight")
                val _columnIndexOfShootingTimestamp: Int = getColumnIndexOrThrow(_stmt, "shootingTimestamp")
                val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
                val _columnIndexOfHasCaptureTime: Int = getColumnIndexOrThrow(_stmt, "hasCaptureTime")
                val _columnIndexOfCaptureTimeReason: Int = getColumnIndexOrThrow(_stmt, "captureTimeReason")
                val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysisVersion")
                val _columnIndexOfSmallThumbPath: Int = getColumnIndexOrThrow(_stmt, "smallThumbPath")
                val _columnIndexOfIsFullyAnalysed: Int = getColumnIndexOrThrow(_stmt, "isFullyAnalysed")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<CachedMediaEntity> = mutableListOf()
                // Each row is turned into one entity, with the same boolean and null conversions
                // as in observeAll.
                while (_stmt.step()) {
                    val _item: CachedMediaEntity
                    val _tmpMediaId: Long
                    _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
                    val _tmpSizeBytes: Long
                    _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
                    val _tmpDateModifiedSec: Long
                    _tmpDateModifiedSec = _stmt.getLong(_columnIndexOfDateModifiedSec)
                    val _tmpUriString: String
                    _tmpUriString = _stmt.getText(_columnIndexOfUriString)
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpMimeType: String
                    _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
                    val _tmpRelativePath: String
                    _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
                    val _tmpBucketName: String
                    _tmpBucketName = _stmt.getText(_columnIndexOfBucketName)
                    val _tmpMediaType: String
                    _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
                    val _tmpIsFavorite: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
                    _tmpIsFavorite = _tmp != 0
                    val _tmpDurationMillis: Long
                    _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
                    val _tmpSourceFolder: String
                    _tmpSourceFolder = _stmt.getText(_columnIndexOfSourceFolder)
                    val _tmpSha256: String?
                    if (_stmt.isNull(_columnIndexOfSha256)) {
                        _tmpSha256 = null
                    } else {
                        _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    }
                    val _tmpDhash: Long?
                    if (_stmt.isNull(_columnIndexOfDhash)) {
                        _tmpDhash = null
                    } else {
                        _tmpDhash = _stmt.getLong(_columnIndexOfDhash)
                    }
                    val _tmpHasDhash: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfHasDhash).toInt()
                    _tmpHasDhash = _tmp_1 != 0
                    val _tmpSharpnessScore: Double?
                    if (_stmt.isNull(_columnIndexOfSharpnessScore)) {
                        _tmpSharpnessScore = null
                    } else {
                        _tmpSharpnessScore = _stmt.getDouble(_columnIndexOfSharpnessScore)
                    }
                    val _tmpMeanLuma: Double?
                    if (_stmt.isNull(_columnIndexOfMeanLuma)) {
                        _tmpMeanLuma = null
                    } else {
                        _tmpMeanLuma = _stmt.getDouble(_columnIndexOfMeanLuma)
                    }
                    val _tmpPixelWidth: Int
                    _tmpPixelWidth = _stmt.getLong(_columnIndexOfPixelWidth).toInt()
                    val _tmpPixelHeight: Int
                    _tmpPixelHeight = _stmt.getLong(_columnIndexOfPixelHeight).toInt()
                    val _tmpShootingTimestamp: Long
                    _tmpShootingTimestamp = _stmt.getLong(_columnIndexOfShootingTimestamp)
                    val _tmpDateSource: String
                    _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
                    val _tmpHasCaptureTime: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfHasCaptureTime).toInt()
                    _tmpHasCaptureTime = _tmp_2 != 0
                    val _tmpCaptureTimeReason: String
                    _tmpCaptureTimeReason = _stmt.getText(_columnIndexOfCaptureTimeReason)
                    val _tmpAnalysisVersion: Int
                    _tmpAnalysisVersion = _stmt.getLong(_columnIndexOfAnalysisVersion).toInt()
                    val _tmpSmallThumbPath: String?
                    if (_stmt.isNull(_columnIndexOfSmallThumbPath)) {
                        _tmpSmallThumbPath = null
                    } else {
                        _tmpSmallThumbPath = _stmt.getText(_columnIndexOfSmallThumbPath)
                    }
                    val _tmpIsFullyAnalysed: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsFullyAnalysed).toInt()
                    _tmpIsFullyAnalysed = _tmp_3 != 0
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // Positional, like the constructor call in observeAll; both must follow the
                    // entity's parameter order.
                    _item = CachedMediaEntity(_tmpMediaId,_tmpSizeBytes,_tmpDateModifiedSec,_tmpUriString,_tmpDisplayName,_tmpMimeType,_tmpRelativePath,_tmpBucketName,_tmpMediaType,_tmpIsFavorite,_tmpDurationMillis,_tmpSourceFolder,_tmpSha256,_tmpDhash,_tmpHasDhash,_tmpSharpnessScore,_tmpMeanLuma,_tmpPixelWidth,_tmpPixelHeight,_tmpShootingTimestamp,_tmpDateSource,_tmpHasCaptureTime,_tmpCaptureTimeReason,_tmpAnalysisVersion,_tmpSmallThumbPath,_tmpIsFullyAnalysed,_tmpUpdatedAt)
                    _result.add(_item)
                }
                // The list is the block's result and becomes the return value of getAll.
                _result
            } finally {
                // The statement is closed whether the read succeeds or throws.
                _stmt.close()
            }
        }
    }

    /**
     * The SQL text depends on the list size, so it is built before a connection is taken. For ids
     * [5, 9, 12] it becomes "DELETE FROM cached_media WHERE mediaId IN (?,?,?)" and binds 5, 9 and
     * 12 to parameters 1 to 3.
     */
    public override suspend fun deleteByIds(ids: List<Long>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM cached_media WHERE mediaId IN (")
        val _inputSize: Int = ids.size
        // Appends one "?" per id, separated by commas. With an empty list the clause becomes "IN
        // ()", which SQLite accepts and which matches no rows.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // Runs as a write inside a transaction, like upsertAll, so observers of cached_media are
        // notified after the delete.
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Parameters are 1-based. Each id takes one host parameter, so the list size is
                // bounded by SQLite's limit on parameters per statement. A duplicate id only binds
                // the same value twice.
                var _argIndex: Int = 1
                for (_item: Long in ids) {
                    _stmt.bindLong(_argIndex, _item)
                    _argIndex++
                }
                // A single step runs the DELETE; it returns no rows, so its result is not used.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * An empty list means no type converters are involved, because every field above is bound
         * and read with the statement's own long, double and text calls.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
