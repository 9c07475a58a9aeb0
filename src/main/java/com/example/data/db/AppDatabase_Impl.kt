package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated

import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _cachedMediaDao: Lazy<CachedMediaDao> = lazy {
    CachedMediaDao_Impl(this)
  }

  private val _selectionDao: Lazy<SelectionDao> = lazy {
    SelectionDao_Impl(this)
  }

  private val _keeperChoiceDao: Lazy<KeeperChoiceDao> = lazy {
    KeeperChoiceDao_Impl(this)
  }

  private val _demoMediaDao: Lazy<DemoMediaDao> = lazy {
    DemoMediaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "52461271f586c9cfb06bed46cff000f5", "d737765d5e12b7f68d11b1d56d32a2f7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_media` (`mediaId` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `dateModifiedSec` INTEGER NOT NULL, `uriString` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `bucketName` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `durationMillis` INTEGER NOT NULL, `sourceFolder` TEXT NOT NULL, `sha256` TEXT, `dhash` INTEGER, `hasDhash` INTEGER NOT NULL, `sharpnessScore` REAL, `meanLuma` REAL, `pixelWidth` INTEGER NOT NULL, `pixelHeight` INTEGER NOT NULL, `shootingTimestamp` INTEGER NOT NULL, `dateSource` TEXT NOT NULL, `hasCaptureTime` INTEGER NOT NULL, `captureTimeReason` TEXT NOT NULL, `analysisVersion` INTEGER NOT NULL, `smallThumbPath` TEXT, `isFullyAnalysed` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_selections` (`groupId` TEXT NOT NULL, `mediaId` INTEGER NOT NULL, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `mediaId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_init_state` (`groupId` TEXT NOT NULL, `defaultsApplied` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `keeper_choices` (`setKey` TEXT NOT NULL, `keeperMediaId` INTEGER NOT NULL, PRIMARY KEY(`setKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `demo_media` (`mediaId` INTEGER NOT NULL, `uriString` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52461271f586c9cfb06bed46cff000f5')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_media`")
        connection.execSQL("DROP TABLE IF EXISTS `group_selections`")
        connection.execSQL("DROP TABLE IF EXISTS `group_init_state`")
        connection.execSQL("DROP TABLE IF EXISTS `keeper_choices`")
        connection.execSQL("DROP TABLE IF EXISTS `demo_media`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCachedMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedMedia.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("dateModifiedSec", TableInfo.Column("dateModifiedSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("uriString", TableInfo.Column("uriString", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("bucketName", TableInfo.Column("bucketName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("sourceFolder", TableInfo.Column("sourceFolder", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("sha256", TableInfo.Column("sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("dhash", TableInfo.Column("dhash", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("hasDhash", TableInfo.Column("hasDhash", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("sharpnessScore", TableInfo.Column("sharpnessScore", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("meanLuma", TableInfo.Column("meanLuma", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("pixelWidth", TableInfo.Column("pixelWidth", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("pixelHeight", TableInfo.Column("pixelHeight", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("shootingTimestamp", TableInfo.Column("shootingTimestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("dateSource", TableInfo.Column("dateSource", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("hasCaptureTime", TableInfo.Column("hasCaptureTime", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("captureTimeReason", TableInfo.Column("captureTimeReason", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("analysisVersion", TableInfo.Column("analysisVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("smallThumbPath", TableInfo.Column("smallThumbPath", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("isFullyAnalysed", TableInfo.Column("isFullyAnalysed", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMedia.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedMedia: TableInfo = TableInfo("cached_media", _columnsCachedMedia,
            _foreignKeysCachedMedia, _indicesCachedMedia)
        val _existingCachedMedia: TableInfo = read(connection, "cached_media")
        if (!_infoCachedMedia.equals(_existingCachedMedia)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |cached_media(com.example.data.db.CachedMediaEntity).
              | Expected:
              |${_infoCachedMedia}
              | Found:
              |${_existingCachedMedia}
              """.trimMargin())
        }
        val _columnsGroupSelections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupSelections.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSelections.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSelections.put("isSelected", TableInfo.Column("isSelected", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupSelections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupSelections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupSelections: TableInfo = TableInfo("group_selections", _columnsGroupSelections,
            _foreignKeysGroupSelections, _indicesGroupSelections)
        val _existingGroupSelections: TableInfo = read(connection, "group_selections")
        if (!_infoGroupSelections.equals(_existingGroupSelections)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |group_selections(com.example.data.db.GroupSelectionEntity).
              | Expected:
              |${_infoGroupSelections}
              | Found:
              |${_existingGroupSelections}
              """.trimMargin())
        }
        val _columnsGroupInitState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupInitState.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInitState.put("defaultsApplied", TableInfo.Column("defaultsApplied", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupInitState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupInitState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupInitState: TableInfo = TableInfo("group_init_state", _columnsGroupInitState,
            _foreignKeysGroupInitState, _indicesGroupInitState)
        val _existingGroupInitState: TableInfo = read(connection, "group_init_state")
        if (!_infoGroupInitState.equals(_existingGroupInitState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |group_init_state(com.example.data.db.GroupInitStateEntity).
              | Expected:
              |${_infoGroupInitState}
              | Found:
              |${_existingGroupInitState}
              """.trimMargin())
        }
        val _columnsKeeperChoices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKeeperChoices.put("setKey", TableInfo.Column("setKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKeeperChoices.put("keeperMediaId", TableInfo.Column("keeperMediaId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKeeperChoices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKeeperChoices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKeeperChoices: TableInfo = TableInfo("keeper_choices", _columnsKeeperChoices,
            _foreignKeysKeeperChoices, _indicesKeeperChoices)
        val _existingKeeperChoices: TableInfo = read(connection, "keeper_choices")
        if (!_infoKeeperChoices.equals(_existingKeeperChoices)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |keeper_choices(com.example.data.db.KeeperChoiceEntity).
              | Expected:
              |${_infoKeeperChoices}
              | Found:
              |${_existingKeeperChoices}
              """.trimMargin())
        }
        val _columnsDemoMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDemoMedia.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoMedia.put("uriString", TableInfo.Column("uriString", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoMedia.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDemoMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDemoMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDemoMedia: TableInfo = TableInfo("demo_media", _columnsDemoMedia,
            _foreignKeysDemoMedia, _indicesDemoMedia)
        val _existingDemoMedia: TableInfo = read(connection, "demo_media")
        if (!_infoDemoMedia.equals(_existingDemoMedia)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |demo_media(com.example.data.db.DemoMediaEntity).
              | Expected:
              |${_infoDemoMedia}
              | Found:
              |${_existingDemoMedia}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_media",
        "group_selections", "group_init_state", "keeper_choices", "demo_media")
  }

  public override fun clearAllTables() {
    super.performClear(false, "cached_media", "group_selections", "group_init_state",
        "keeper_choices", "demo_media")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CachedMediaDao::class, CachedMediaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SelectionDao::class, SelectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KeeperChoiceDao::class, KeeperChoiceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DemoMediaDao::class, DemoMediaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun cachedMediaDao(): CachedMediaDao = _cachedMediaDao.value

  public override fun selectionDao(): SelectionDao = _selectionDao.value

  public override fun keeperChoiceDao(): KeeperChoiceDao = _keeperChoiceDao.value

  public override fun demoMediaDao(): DemoMediaDao = _demoMediaDao.value
}
