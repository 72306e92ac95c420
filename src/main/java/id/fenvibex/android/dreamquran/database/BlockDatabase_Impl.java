/*
 * Gives Room the open helper, the invalidation tracker and the DAO for the block table. On open,
 * the helper's delegate checks the existing table against the expected columns and hands the
 * database to the tracker. createAllTables writes the table and the identity row for a new file.
 * getBlockDao hands out one BlockDao_Impl, made lazily.
 */
package id.fenvibex.android.dreamquran.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import id.fenvibex.android.dreamquran.dao.BlockDao;
import id.fenvibex.android.dreamquran.dao.BlockDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of BlockDatabase in the style of Room's generated code (the build runs no
 * annotation processor). The identity hash must match the one tools/build-data.py writes.
 */
public final class BlockDatabase_Impl extends BlockDatabase {
  /**
   * volatile so that the unlocked read in getBlockDao sees a fully built DAO.
   */
  private volatile BlockDao _blockDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 1 is the schema version and matches @Database(version = 1).
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The first four columns form the primary key, so a page holds at most one row per surah,
        // ayah and block.
        db.execSQL("CREATE TABLE IF NOT EXISTS `block` (`page` INTEGER NOT NULL, `surah` INTEGER NOT NULL, `ayah` INTEGER NOT NULL, `block` INTEGER NOT NULL, `left` REAL NOT NULL, `top` REAL NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, PRIMARY KEY(`page`, `surah`, `ayah`, `block`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // On open, Room compares this stored hash with the one passed to RoomOpenHelper below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2aafcb340ea1fc46dc9f282344867b8f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `block`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the open database and starts change tracking on it; the LiveData queries in
        // BlockDao_Impl depend on that tracking.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The fourth argument is the column's place in the primary key (1..4), or 0 for columns
        // outside it. Any difference in type, nullability or key order fails the check.
        final HashMap<String, TableInfo.Column> _columnsBlock = new HashMap<String, TableInfo.Column>(8);
        _columnsBlock.put("page", new TableInfo.Column("page", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("surah", new TableInfo.Column("surah", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("ayah", new TableInfo.Column("ayah", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("block", new TableInfo.Column("block", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("left", new TableInfo.Column("left", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("top", new TableInfo.Column("top", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlock.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoBlock = new TableInfo("block", _columnsBlock, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingBlock = TableInfo.read(db, "block");
        // A false result makes Room refuse to open the database and report the expected and the
        // found table.
        if (!_infoBlock.equals(_existingBlock)) {
          return new RoomOpenHelper.ValidationResult(false, "block(id.fenvibex.android.dreamquran.entity.Block).\n"
                  + " Expected:\n" + _infoBlock + "\n"
                  + " Found:\n" + _existingBlock);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2aafcb340ea1fc46dc9f282344867b8f");
    // The name and the factory come from the config that Room.databaseBuilder produced.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views; only block is tracked.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "block");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread. The delete runs in a transaction, so a failure leaves the table
    // unchanged.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `block`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BlockDao getBlockDao() {
    // Skips the lock once the DAO exists; the second check inside the lock stops two threads from
    // both creating one.
    if (_blockDao != null) {
      return _blockDao;
    } else {
      synchronized(this) {
        if(_blockDao == null) {
          _blockDao = new BlockDao_Impl(this);
        }
        return _blockDao;
      }
    }
  }
}
