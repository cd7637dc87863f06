/*
 * Ties the five tables to SQLite through RoomOpenHelper. The delegate builds the schema on a new
 * file and validates an existing one table by table. On a destructive migration it drops and
 * recreates the tables, and it informs registered callbacks of create, open and
 * destructive-migration events. The invalidation tracker watches the same five tables, so writes
 * to any of them notify observers. Each DAO accessor builds its implementation on first use and
 * caches it, so callers of one database instance share one DAO per type. clearAllTables empties
 * all five tables in one transaction, then checkpoints and compacts the file.
 */
package com.norvotia.followread.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room implementation of {@link AppDatabase} that Room.databaseBuilder looks up by name: it creates
 * the five tables of schema version 3, checks an existing file against them and hands out the DAOs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unlocked null check in localMaterialDao sees a fully built DAO published by
  // another thread. The four fields below follow the same rule.
  private volatile LocalMaterialDao _localMaterialDao;

  private volatile SegmentDao _segmentDao;

  private volatile CoreAnalysisDao _coreAnalysisDao;

  private volatile FeaturedHomeCacheDao _featuredHomeCacheDao;

  private volatile FeaturedDetailCacheDao _featuredDetailCacheDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 3 given to the delegate is the schema version that RoomOpenHelper compares with the
    // file's version. Depending on the result, it creates the tables, migrates them or drops and
    // recreates them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each CREATE statement must match the columns, types, NOT NULL flags and primary key that
        // onValidateSchema expects below; changing one without the other makes validation fail on
        // the next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_materials` (`materialPublicId` TEXT NOT NULL, `localPath` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`materialPublicId`))");
        // The key here is id, not materialPublicId, so one material id may appear in many segment
        // rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_segments` (`id` INTEGER NOT NULL, `materialPublicId` TEXT NOT NULL, `seq` INTEGER NOT NULL, `text` TEXT NOT NULL, `startSec` REAL NOT NULL, `endSec` REAL NOT NULL, `isNotProficient` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by materialPublicId, so each material has at most one analysis row, unlike
        // local_segments.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_core_analysis` (`materialPublicId` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`materialPublicId`))");
        // Payloads are kept as JSON text together with a version and a fetch time, under an
        // integer id key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `featured_home_cache` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by contentId, so each content item has one cached payload with its updatedAt and
        // fetch time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `featured_detail_cache` (`contentId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`contentId`))");
        // room_master_table holds the identity hash in a single row; INSERT OR REPLACE overwrites
        // that row on recreation, and RoomOpenHelper compares it with the hash passed after this
        // delegate when opening.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1429576869992810f7ecbe6f201c972')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the five entity tables are dropped. room_master_table stays, and its row is
        // rewritten when createAllTables runs next.
        db.execSQL("DROP TABLE IF EXISTS `local_materials`");
        db.execSQL("DROP TABLE IF EXISTS `local_segments`");
        db.execSQL("DROP TABLE IF EXISTS `local_core_analysis`");
        db.execSQL("DROP TABLE IF EXISTS `featured_home_cache`");
        db.execSQL("DROP TABLE IF EXISTS `featured_detail_cache`");
        // mCallbacks is null when the builder registered no callbacks, hence the check. Each
        // callback hears of the destructive migration after all drops have run.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a newly created file and passes that event to each
        // registered callback.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open connection is stored for the base class, and the invalidation tracker is set up
        // on it before any onOpen callback runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops full-text-search sync triggers before a migration; this schema has no FTS tables,
        // so there are none to remove.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after a migration, since no FTS triggers were dropped before it.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each of the five checks builds the expected TableInfo from the entity's columns and
        // compares it with what TableInfo.read finds in the file. The first mismatch returns a
        // failed result naming the entity, with both descriptions.
        final HashMap<String, TableInfo.Column> _columnsLocalMaterials = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, SQLite type, NOT NULL, primary-key position and default
        // value. Position 1 marks the first key column and 0 a non-key column, so materialPublicId
        // is this table's only key.
        _columnsLocalMaterials.put("materialPublicId", new TableInfo.Column("materialPublicId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalMaterials.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalMaterials.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalMaterials = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalMaterials = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalMaterials = new TableInfo("local_materials", _columnsLocalMaterials, _foreignKeysLocalMaterials, _indicesLocalMaterials);
        final TableInfo _existingLocalMaterials = TableInfo.read(db, "local_materials");
        // Any difference in columns, types, nullability, key positions, foreign keys or indices
        // fails here. Room then refuses to open the database and reports this message.
        if (!_infoLocalMaterials.equals(_existingLocalMaterials)) {
          return new RoomOpenHelper.ValidationResult(false, "local_materials(com.norvotia.followread.data.local.LocalMaterialEntity).\n"
                  + " Expected:\n" + _infoLocalMaterials + "\n"
                  + " Found:\n" + _existingLocalMaterials);
        }

        // Seven columns with id as the only key column, matching the CREATE statement for
        // local_segments.
        final HashMap<String, TableInfo.Column> _columnsLocalSegments = new HashMap<String, TableInfo.Column>(7);
        _columnsLocalSegments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSegments.put("materialPublicId", new TableInfo.Column("materialPublicId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSegments.put("seq", new TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSegments.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSegments.put("startSec", new TableInfo.Column("startSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSegments.put("endSec", new TableInfo.Column("endSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSegments.put("isNotProficient", new TableInfo.Column("isNotProficient", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalSegments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalSegments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalSegments = new TableInfo("local_segments", _columnsLocalSegments, _foreignKeysLocalSegments, _indicesLocalSegments);
        final TableInfo _existingLocalSegments = TableInfo.read(db, "local_segments");
        if (!_infoLocalSegments.equals(_existingLocalSegments)) {
          return new RoomOpenHelper.ValidationResult(false, "local_segments(com.norvotia.followread.data.local.LocalSegmentEntity).\n"
                  + " Expected:\n" + _infoLocalSegments + "\n"
                  + " Found:\n" + _existingLocalSegments);
        }

        final HashMap<String, TableInfo.Column> _columnsLocalCoreAnalysis = new HashMap<String, TableInfo.Column>(3);
        _columnsLocalCoreAnalysis.put("materialPublicId", new TableInfo.Column("materialPublicId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalCoreAnalysis.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalCoreAnalysis.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalCoreAnalysis = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalCoreAnalysis = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalCoreAnalysis = new TableInfo("local_core_analysis", _columnsLocalCoreAnalysis, _foreignKeysLocalCoreAnalysis, _indicesLocalCoreAnalysis);
        final TableInfo _existingLocalCoreAnalysis = TableInfo.read(db, "local_core_analysis");
        if (!_infoLocalCoreAnalysis.equals(_existingLocalCoreAnalysis)) {
          return new RoomOpenHelper.ValidationResult(false, "local_core_analysis(com.norvotia.followread.data.local.LocalCoreAnalysisEntity).\n"
                  + " Expected:\n" + _infoLocalCoreAnalysis + "\n"
                  + " Found:\n" + _existingLocalCoreAnalysis);
        }

        // Four columns, with id as the only key column; no foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsFeaturedHomeCache = new HashMap<String, TableInfo.Column>(4);
        _columnsFeaturedHomeCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeaturedHomeCache.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeaturedHomeCache.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeaturedHomeCache.put("fetchedAt", new TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeaturedHomeCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeaturedHomeCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeaturedHomeCache = new TableInfo("featured_home_cache", _columnsFeaturedHomeCache, _foreignKeysFeaturedHomeCache, _indicesFeaturedHomeCache);
        final TableInfo _existingFeaturedHomeCache = TableInfo.read(db, "featured_home_cache");
        if (!_infoFeaturedHomeCache.equals(_existingFeaturedHomeCache)) {
          return new RoomOpenHelper.ValidationResult(false, "featured_home_cache(com.norvotia.followread.data.local.FeaturedHomeCacheEntity).\n"
                  + " Expected:\n" + _infoFeaturedHomeCache + "\n"
                  + " Found:\n" + _existingFeaturedHomeCache);
        }

        final HashMap<String, TableInfo.Column> _columnsFeaturedDetailCache = new HashMap<String, TableInfo.Column>(4);
        _columnsFeaturedDetailCache.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeaturedDetailCache.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeaturedDetailCache.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeaturedDetailCache.put("fetchedAt", new TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeaturedDetailCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeaturedDetailCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeaturedDetailCache = new TableInfo("featured_detail_cache", _columnsFeaturedDetailCache, _foreignKeysFeaturedDetailCache, _indicesFeaturedDetailCache);
        final TableInfo _existingFeaturedDetailCache = TableInfo.read(db, "featured_detail_cache");
        if (!_infoFeaturedDetailCache.equals(_existingFeaturedDetailCache)) {
          return new RoomOpenHelper.ValidationResult(false, "featured_detail_cache(com.norvotia.followread.data.local.FeaturedDetailCacheEntity).\n"
                  + " Expected:\n" + _infoFeaturedDetailCache + "\n"
                  + " Found:\n" + _existingFeaturedDetailCache);
        }
        // Reached only when all five tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e1429576869992810f7ecbe6f201c972");
    // The helper comes from the builder's factory with the configured file name, with this open
    // callback attached.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to the tables named here invalidate observing queries and flows. A new table must be
    // added to this list for its observers to be notified.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_materials","local_segments","local_core_analysis","featured_home_cache","featured_detail_cache");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes commit together or not at all, so a failure leaves every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `local_materials`");
      _db.execSQL("DELETE FROM `local_segments`");
      _db.execSQL("DELETE FROM `local_core_analysis`");
      _db.execSQL("DELETE FROM `featured_home_cache`");
      _db.execSQL("DELETE FROM `featured_detail_cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when the connection is still in one,
      // for example when clearAllTables is called within an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters its implementation reports.
    // CoreAnalysisDao_Impl reports none, since its columns are text and integers only.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalMaterialDao.class, LocalMaterialDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SegmentDao.class, SegmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CoreAnalysisDao.class, CoreAnalysisDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FeaturedHomeCacheDao.class, FeaturedHomeCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FeaturedDetailCacheDao.class, FeaturedDetailCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no auto-migration specs are declared, and getAutoMigrations below returns no
    // migrations either, so version changes depend only on what the builder is given.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public LocalMaterialDao localMaterialDao() {
    // Double-checked locking. The fast path reads the volatile field without a lock. The second
    // check inside synchronized(this) stops two threads that both saw null from building two DAOs.
    if (_localMaterialDao != null) {
      return _localMaterialDao;
    } else {
      synchronized(this) {
        if(_localMaterialDao == null) {
          _localMaterialDao = new LocalMaterialDao_Impl(this);
        }
        return _localMaterialDao;
      }
    }
  }

  @Override
  public SegmentDao segmentDao() {
    // Same double-checked pattern as localMaterialDao, locking on the database instance.
    if (_segmentDao != null) {
      return _segmentDao;
    } else {
      synchronized(this) {
        if(_segmentDao == null) {
          _segmentDao = new SegmentDao_Impl(this);
        }
        return _segmentDao;
      }
    }
  }

  @Override
  public CoreAnalysisDao coreAnalysisDao() {
    // Same pattern; the DAO returned here is the one MainActivity passes to StudyRepository.
    if (_coreAnalysisDao != null) {
      return _coreAnalysisDao;
    } else {
      synchronized(this) {
        if(_coreAnalysisDao == null) {
          _coreAnalysisDao = new CoreAnalysisDao_Impl(this);
        }
        return _coreAnalysisDao;
      }
    }
  }

  @Override
  public FeaturedHomeCacheDao featuredHomeCacheDao() {
    // Same pattern, for the featured home cache DAO.
    if (_featuredHomeCacheDao != null) {
      return _featuredHomeCacheDao;
    } else {
      synchronized(this) {
        if(_featuredHomeCacheDao == null) {
          _featuredHomeCacheDao = new FeaturedHomeCacheDao_Impl(this);
        }
        return _featuredHomeCacheDao;
      }
    }
  }

  @Override
  public FeaturedDetailCacheDao featuredDetailCacheDao() {
    // Same pattern, for the featured detail cache DAO.
    if (_featuredDetailCacheDao != null) {
      return _featuredDetailCacheDao;
    } else {
      synchronized(this) {
        if(_featuredDetailCacheDao == null) {
          _featuredDetailCacheDao = new FeaturedDetailCacheDao_Impl(this);
        }
        return _featuredDetailCacheDao;
      }
    }
  }
}
