/*
 * Implements the three page queries. Each binds its arguments into a pooled statement and wraps it
 * in LiveData from the database's invalidation tracker. The shared __observe builds the Callable
 * that runs the statement, maps each cursor row to a Block and closes the cursor. The tracker
 * calls it again when the block table is invalidated.
 */
package id.fenvibex.android.dreamquran.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import id.fenvibex.android.dreamquran.entity.Block;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of BlockDao over the block table, written in the style of Room's generated
 * code (the build runs no annotation processor).
 */
public final class BlockDao_Impl implements BlockDao {
  /**
   * Supplies the tracker and runs the queries; BlockDatabase_Impl.getBlockDao passes itself in
   * here.
   */
  private final RoomDatabase __db;

  public BlockDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public LiveData<List<Block>> getBlock(final int page) {
    // The second argument is the number of placeholders; binding indices start at 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM block WHERE page = ? ORDER BY surah, ayah, block", 1);
    _statement.bindLong(1, page);
    return __observe(_statement);
  }

  @Override
  public LiveData<List<Block>> getBlock(final int page, final int surah, final int ayah) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM block WHERE page = ? AND surah = ? AND ayah = ? ORDER BY block", 3);
    _statement.bindLong(1, page);
    _statement.bindLong(2, surah);
    _statement.bindLong(3, ayah);
    return __observe(_statement);
  }

  @Override
  public LiveData<List<Block>> getAyah(final int page) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM block WHERE page = ? GROUP BY surah, ayah ORDER BY surah, ayah", 1);
    _statement.bindLong(1, page);
    return __observe(_statement);
  }

  private LiveData<List<Block>> __observe(final RoomSQLiteQuery _statement) {
    // The table list decides which changes re-run the query; false means the query does not run
    // inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"block"}, false, new Callable<List<Block>>() {
      @Override
      public List<Block> call() throws Exception {
        // The same statement is queried on every re-run, so it stays alive as long as this
        // Callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up once per run and throw if a column is missing.
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "block");
          final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
          final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // Sized to the row count; a page with no rows yields an empty list, not null.
          final List<Block> _result = new ArrayList<Block>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Block _item = new Block();
            _item.setPage(_cursor.getInt(_cursorIndexOfPage));
            _item.setSurah(_cursor.getInt(_cursorIndexOfSurah));
            _item.setAyah(_cursor.getInt(_cursorIndexOfAyah));
            _item.setBlock(_cursor.getInt(_cursorIndexOfBlock));
            // left and top are read as floats, and width and height as ints, to match the REAL and
            // INTEGER columns.
            _item.setLeft(_cursor.getFloat(_cursorIndexOfLeft));
            _item.setTop(_cursor.getFloat(_cursorIndexOfTop));
            _item.setWidth(_cursor.getInt(_cursorIndexOfWidth));
            _item.setHeight(_cursor.getInt(_cursorIndexOfHeight));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to RoomSQLiteQuery's pool only when the Callable is garbage
        // collected.
        _statement.release();
      }
    });
  }
}
