/*
 * Builds the Room open helper for the single quran_ayah table: it creates the table on a fresh
 * database, checks the table's shape on open and hands out one lazily made ayah DAO.
 * createOpenHelper wraps a version-1 RoomOpenHelper delegate whose callbacks create or drop the
 * table and compare the live schema with the expected columns. The factory from the configuration
 * then builds the actual SQLite helper. onOpen keeps the opened database and starts the
 * invalidation tracker, which watches only quran_ayah. The hash written into room_master_table and
 * the one passed to RoomOpenHelper are the same string, and Room compares them on open.
 */
package id.fenvibex.android.dreamquran.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import id.fenvibex.android.dreamquran.dao.QuranAyahDao;
import id.fenvibex.android.dreamquran.dao.QuranAyahDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of QuranDatabase in the style of Room's generated code (the build runs no
 * annotation processor). The identity hash must match the one tools/build-data.py writes.
 */
public final class QuranDatabase_Impl extends QuranDatabase {
  /**
   * volatile so the unlocked first check in getQuranAyahDao sees a fully built DAO that another
   * thread made.
   */
  private volatile QuranAyahDao _quranAyahDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // id is the primary key and the only NOT NULL column; every other column may hold null,
        // which matches the nullable Integer and String fields the validator below expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS `quran_ayah` (`id` INTEGER NOT NULL, `surah` INTEGER, `ayah` INTEGER, `juz` INTEGER, `page` INTEGER, `arabic` TEXT, `latin` TEXT, `translate_id` TEXT, `translate_en` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 is the fixed row of Room's master table that holds the identity hash; INSERT OR
        // REPLACE keeps it a single row even if this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '874bdd31434a359181a475e865b8360a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only quran_ayah is dropped; room_master_table stays, and createAllTables replaces its
        // hash row.
        db.execSQL("DROP TABLE IF EXISTS `quran_ayah`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Keeps the opened database for RoomDatabase, then sets up change tracking on that same
        // database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsQuranAyah = new HashMap<String, TableInfo.Column>(9);
        // notNull true and primary-key position 1 mirror the CREATE TABLE above; a mismatch in
        // type, nullability or key position makes validation fail.
        _columnsQuranAyah.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("surah", new TableInfo.Column("surah", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("ayah", new TableInfo.Column("ayah", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("juz", new TableInfo.Column("juz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("page", new TableInfo.Column("page", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("arabic", new TableInfo.Column("arabic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("latin", new TableInfo.Column("latin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("translate_id", new TableInfo.Column("translate_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranAyah.put("translate_en", new TableInfo.Column("translate_en", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoQuranAyah = new TableInfo("quran_ayah", _columnsQuranAyah, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // Reads the table's real columns from SQLite; TableInfo.equals compares columns, foreign
        // keys and indices, so the empty sets here also make any added index fail the check.
        final TableInfo _existingQuranAyah = TableInfo.read(db, "quran_ayah");
        if (!_infoQuranAyah.equals(_existingQuranAyah)) {
          // The message names the table and its entity and prints both shapes; Room raises it as
          // an error when the database opens.
          return new RoomOpenHelper.ValidationResult(false, "quran_ayah(id.fenvibex.android.dreamquran.entity.QuranAyah).\n"
                  + " Expected:\n" + _infoQuranAyah + "\n"
                  + " Found:\n" + _existingQuranAyah);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "874bdd31434a359181a475e865b8360a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty and quran_ayah is the only table
    // observed.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "quran_ayah");
  }

  @Override
  public void clearAllTables() {
    // Refused on the main thread; the delete runs in a transaction so it either commits fully or
    // not at all.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `quran_ayah`");
      super.setTransactionSuccessful();
    } finally {
      // In finally, the transaction ends even when the delete throws, and without
      // setTransactionSuccessful it rolls back.
      super.endTransaction();
    }
  }

  @Override
  public QuranAyahDao getQuranAyahDao() {
    // Double-checked locking: the fast path reads without a lock, and the synchronized block
    // checks again so two threads never build two DAOs.
    if (_quranAyahDao != null) {
      return _quranAyahDao;
    } else {
      synchronized(this) {
        if(_quranAyahDao == null) {
          _quranAyahDao = new QuranAyahDao_Impl(this);
        }
        return _quranAyahDao;
      }
    }
  }
}
