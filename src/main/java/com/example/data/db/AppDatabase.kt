/*
 * Room database over five entity tables that exposes four DAOs and is built once per process
 * through getInstance. Version 2 upgrades to 3 through an explicit migration, and any other
 * upgrade without a migration path recreates the schema and loses the stored rows.
 */
package com.example.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Single-file database for the scan cache, selection state and user marks.
 */
@Database(
    entities = [
        CachedMediaEntity::class,
        GroupSelectionEntity::class,
        GroupInitStateEntity::class,
        DemoMediaEntity::class,
        KeeperChoiceEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun cachedMediaDao(): CachedMediaDao
    abstract fun selectionDao(): SelectionDao
    abstract fun demoMediaDao(): DemoMediaDao
    abstract fun keeperChoiceDao(): KeeperChoiceDao

    companion object {
        /**
         * Volatile makes an instance published by one thread visible to threads that read it
         * without taking the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Adds the capture-time and analysis-version columns to cached_media,
        // keeping existing rows.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // SQLite needs a DEFAULT to add a NOT NULL column to a table that has rows. Existing
            // rows read back as no capture time, NO_EXIF_BLOCK and analysis version 1.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cached_media ADD COLUMN hasCaptureTime INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE cached_media ADD COLUMN captureTimeReason TEXT NOT NULL DEFAULT 'NO_EXIF_BLOCK'")
                db.execSQL("ALTER TABLE cached_media ADD COLUMN analysisVersion INTEGER NOT NULL DEFAULT 1")
            }
        }

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check runs under the lock, so two threads that both saw null do
                // not build two databases. The application context keeps the singleton from
                // holding an Activity.
                INSTANCE ?: Room
                    .databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "groundhog_clean.db"
                    )
                    .addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigration(true)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
