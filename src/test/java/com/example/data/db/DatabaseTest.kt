/*
 * Tests the Room database in two ways: DAO behaviour on an in-memory instance, and schema upgrade
 * through the shared file-backed instance that getInstance returns. writeOldDatabase builds an
 * older on-disk schema directly with SQLiteDatabase and sets its version. resetSharedInstance then
 * forces getInstance to reopen that file, so Room has to migrate it or drop it. The process-wide
 * INSTANCE field is reached by reflection and cleared after every test, so a later test never
 * reuses a connection opened on earlier state.
 */
package com.example.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DatabaseTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new test object for each test method, so every test gets its own empty
     * in-memory database.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    /**
     * Only the id and the name vary. sha256 and dhash are not passed, so they take the entity's
     * defaults, which the upsert test expects to read back as null.
     */
    private fun cached(id: Long, name: String = "IMG_$id.jpg") = CachedMediaEntity(
        mediaId = id, sizeBytes = 100L, dateModifiedSec = 1L, uriString = "content://media/external/images/media/$id",
        displayName = name, mimeType = "image/jpeg", relativePath = "DCIM/Camera/", bucketName = "Camera",
        mediaType = "IMAGE", isFavorite = false, durationMillis = 0L, sourceFolder = "CAMERA",
    )

    /** The shared instance is process-wide; each use here starts from a fresh one. */
    private fun resetSharedInstance() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    @After
    fun tearDown() {
        db.close()
        resetSharedInstance()
    }

    @Test
    fun cachedMediaUpsertReplacesWholeRowsAndDeletesById() = runBlocking {
        val dao = db.cachedMediaDao()
        dao.upsertAll(listOf(cached(1).copy(sha256 = "old", dhash = -5L), cached(2)))
        // Same mediaId, so the row is replaced as a whole: the sha256 "old" and dhash -5 from the
        // first call are not kept and come back null.
        dao.upsertAll(listOf(cached(1, "renamed.jpg")))
        dao.deleteByIds(listOf(2L))
        // Row 2 was deleted by id, so single() confirms that only the renamed row 1 is left.
        val row = dao.observeAll().first().single()
        assertEquals(listOf(1L, "renamed.jpg", null, null), listOf(row.mediaId, row.displayName, row.sha256, row.dhash))
    }

    @Test
    fun selectionsAreReadSelectedOnlyAndClearedPerGroupOrMedia() = runBlocking {
        val dao = db.selectionDao()
        dao.upsertSelections(listOf(GroupSelectionEntity("g1", 1L, true), GroupSelectionEntity("g1", 2L, true)))
        // The key is (groupId, mediaId), so this overwrites the earlier true. observeSelected
        // returns only rows that are selected, which is why g1/2 is missing from the expected set.
        dao.upsertSelection(GroupSelectionEntity("g1", 2L, false))
        dao.upsertSelection(GroupSelectionEntity("g2", 1L, true))
        dao.upsertSelection(GroupSelectionEntity("g2", 3L, true))
        assertEquals(setOf("g1" to 1L, "g2" to 1L, "g2" to 3L), dao.observeSelected().first().map { it.groupId to it.mediaId }.toSet())
        dao.clearGroup("g1")
        // clearGroup removed both g1 rows, and deleting media 1 removes it in every group, here
        // (g2, 1), which leaves only (g2, 3).
        dao.deleteByMediaIds(listOf(1L))
        assertEquals(listOf("g2" to 3L), dao.getAllSelected().map { it.groupId to it.mediaId })

        dao.upsertInitState(GroupInitStateEntity("g1", false))
        // Init state is keyed by groupId alone, so the second upsert replaces the first rather
        // than adding a row.
        dao.upsertInitState(GroupInitStateEntity("g1", true))
        assertEquals(listOf(GroupInitStateEntity("g1", true)), dao.getAllInitStates())
    }

    @Test
    fun keeperChoiceIsOnePerSetAndDeletedByKeeperMedia() = runBlocking {
        val dao = db.keeperChoiceDao()
        dao.upsert(KeeperChoiceEntity("copy_a", 5L))
        // setKey is the primary key, so copy_a ends up with keeper 6, not with two rows.
        dao.upsert(KeeperChoiceEntity("copy_a", 6L))
        dao.upsert(KeeperChoiceEntity("lookalike_b", 7L))
        // An empty id list must do nothing: no error and no rows removed.
        dao.deleteByMediaIds(emptyList())
        dao.deleteByMediaIds(listOf(7L))
        assertEquals(listOf(KeeperChoiceEntity("copy_a", 6L)), dao.observeAll().first())
    }

    @Test
    fun demoMediaIsNewestFirstAndDeletable() = runBlocking {
        val dao = db.demoMediaDao()
        dao.insertAll(listOf(DemoMediaEntity(1L, "u1", createdAt = 10L), DemoMediaEntity(2L, "u2", 20L), DemoMediaEntity(3L, "u3", 30L)))
        dao.deleteByIds(listOf(3L))
        // Row 3 is gone and the rest come back by createdAt, descending: 20 first, then 10.
        assertEquals(listOf(2L, 1L), dao.observeAll().first().map { it.mediaId })
        dao.clearAll()
        // An empty table gives an empty list, not null.
        assertEquals(emptyList<DemoMediaEntity>(), dao.getAll())
    }

    /** Writes the version-2 schema (cached_media without the capture-time columns) with one row. */
    private fun writeOldDatabase(version: Int) {
        // Deleting first removes any file left by an earlier test, so openOrCreateDatabase starts
        // from an empty database.
        context.deleteDatabase("groundhog_clean.db")
        // The databases directory may not exist yet in a fresh test context, so it is created
        // before the file is opened.
        val file = context.getDatabasePath("groundhog_clean.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL(
                "CREATE TABLE cached_media (mediaId INTEGER NOT NULL, sizeBytes INTEGER NOT NULL, dateModifiedSec INTEGER NOT NULL, " +
                    "uriString TEXT NOT NULL, displayName TEXT NOT NULL, mimeType TEXT NOT NULL, relativePath TEXT NOT NULL, " +
                    "bucketName TEXT NOT NULL, mediaType TEXT NOT NULL, isFavorite INTEGER NOT NULL, durationMillis INTEGER NOT NULL, " +
                    "sourceFolder TEXT NOT NULL, sha256 TEXT, dhash INTEGER, hasDhash INTEGER NOT NULL, sharpnessScore REAL, " +
                    "meanLuma REAL, pixelWidth INTEGER NOT NULL, pixelHeight INTEGER NOT NULL, shootingTimestamp INTEGER NOT NULL, " +
                    "dateSource TEXT NOT NULL, smallThumbPath TEXT, isFullyAnalysed INTEGER NOT NULL, updatedAt INTEGER NOT NULL, " +
                    "PRIMARY KEY(mediaId))"
            )
            // The other tables carry the same keys the DAO tests rely on: a composite key for
            // selections and a single-column key for init state, keeper choices and demo media.
            old.execSQL("CREATE TABLE group_selections (groupId TEXT NOT NULL, mediaId INTEGER NOT NULL, isSelected INTEGER NOT NULL, PRIMARY KEY(groupId, mediaId))")
            old.execSQL("CREATE TABLE group_init_state (groupId TEXT NOT NULL, defaultsApplied INTEGER NOT NULL, PRIMARY KEY(groupId))")
            old.execSQL("CREATE TABLE keeper_choices (setKey TEXT NOT NULL, keeperMediaId INTEGER NOT NULL, PRIMARY KEY(setKey))")
            old.execSQL("CREATE TABLE demo_media (mediaId INTEGER NOT NULL, uriString TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(mediaId))")
            val row = ContentValues().apply {
                put("mediaId", 7L); put("sizeBytes", 100L); put("dateModifiedSec", 1L); put("uriString", "u")
                put("displayName", "IMG_7.jpg"); put("mimeType", "image/jpeg"); put("relativePath", "DCIM/"); put("bucketName", "DCIM")
                put("mediaType", "IMAGE"); put("isFavorite", 0); put("durationMillis", 0L); put("sourceFolder", "CAMERA")
                put("sha256", "abc"); put("dhash", -3L); put("hasDhash", 1); put("pixelWidth", 4); put("pixelHeight", 3)
                put("shootingTimestamp", 99L); put("dateSource", "EXIF"); put("isFullyAnalysed", 1); put("updatedAt", 5L)
            }
            old.insertOrThrow("cached_media", null, row)
            // This sets the stored user version, which Room compares with its own version to
            // choose between migrating and dropping.
            old.version = version
        }
        // A shared instance opened earlier would still hold the old connection, so it is reset
        // before getInstance opens the rewritten file.
        resetSharedInstance()
    }

    @Test
    fun version2CacheIsMigratedAndOlderOnesAreDropped() = runBlocking {
        writeOldDatabase(2)
        val row = AppDatabase.getInstance(context).cachedMediaDao().getAll().single()
        // Opening the version-2 file migrates it in place: row 7 keeps its hash, dhash, timestamp
        // and date source.
        assertEquals(listOf(7L, "abc", -3L, 99L, "EXIF"), listOf(row.mediaId, row.sha256, row.dhash, row.shootingTimestamp, row.dateSource))
        // The capture-time and analysis-version columns added by the upgrade take these defaults
        // on the old row: false, NO_EXIF_BLOCK and 1.
        assertEquals(listOf(false, "NO_EXIF_BLOCK", 1), listOf(row.hasCaptureTime, row.captureTimeReason, row.analysisVersion))

        writeOldDatabase(1)
        // A version-1 file is not migrated: the row written by writeOldDatabase is gone because
        // the cache was dropped.
        assertEquals(emptyList<CachedMediaEntity>(), AppDatabase.getInstance(context).cachedMediaDao().getAll())
    }
}
