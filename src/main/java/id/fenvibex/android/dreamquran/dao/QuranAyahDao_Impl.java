/*
 * Reads rows of the quran_ayah table into QuranAyah objects, either as LiveData that re-runs its
 * query whenever Room reports that table as changed, or, for one lookup, as a direct blocking call
 * that returns the row itself. Each LiveData method binds its arguments into a pooled
 * RoomSQLiteQuery once, then hands a Callable to the database's invalidation tracker; that
 * Callable opens a cursor, resolves column positions by name, copies each row field by field into
 * a new QuranAyah and closes the cursor. Integer columns go through an isNull check so that SQL
 * NULL stays null instead of becoming 0. A bound statement is kept until its Callable is
 * finalized, because the same statement is reused on every re-run. The raw-query method instead
 * maps rows through a tolerant converter that skips any column the caller's SELECT did not return.
 */
package id.fenvibex.android.dreamquran.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;

import id.fenvibex.android.dreamquran.entity.QuranAyah;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements QuranAyahDao over one RoomDatabase; the database reference is its only field, and
 * every query it issues reads and watches the single table quran_ayah.
 */
@SuppressWarnings("unchecked")
public final class QuranAyahDao_Impl implements QuranAyahDao {
  /**
   * Supplies both the cursors for each query and the invalidation tracker that drives the LiveData
   * re-runs; it is set once in the constructor and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Nothing is opened or queried here; all database work happens when a method is called or, for
   * LiveData results, when the returned LiveData gets an active observer.
   */
  public QuranAyahDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * No ORDER BY is given, so rows come in whatever order SQLite scans them; on each invalidation
   * the list is rebuilt from scratch, so observers receive a new List instance rather than a
   * mutated one.
   */
  @Override
  public LiveData<List<QuranAyah>> getAllQuranAyahs() {
    final String _sql = "SELECT * FROM quran_ayah";
    // The count passed to acquire must equal the number of ? marks in the SQL; this query has
    // none, so it is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array names what to watch: any write to quran_ayah marks this LiveData stale, and
    // the Callable runs again while it has active observers. The false flag means each run is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        // The last two arguments request no copy of the cursor and no cancellation signal, so the
        // cursor reads straight from the database and must be closed in the finally block below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Positions are looked up by name once per run, not once per row; getColumnIndexOrThrow
          // throws if the table lacks one of these columns, so a renamed column fails loudly here
          // instead of leaving fields silently unset.
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          // getCount sizes the list up front so appending never grows the backing array; a cursor
          // with 50 rows allocates room for exactly 50 items once.
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          // A fresh cursor sits before the first row, so moveToNext both advances and reports
          // whether a row exists; an empty table skips the loop and returns an empty list, never
          // null.
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final String _tmpArabic;
            // Text columns are copied without a null test; whatever getString yields for the cell
            // is stored unchanged.
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            // Cursor.getInt returns 0 for a NULL cell, so without this test a missing ayah number
            // would be indistinguishable from ayah 0; the check keeps it as a null Integer.
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              // The id is stored as an Integer, so a row whose id cell is NULL produces an item
              // with a null id rather than id 0.
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item.setTranslateEn(_tmpTranslateEn);
            // A new QuranAyah is created per row and never reused, so items in the returned list
            // do not share state.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or a setter throws, so a
          // failed run does not leave the cursor open.
          _cursor.close();
        }
      }

      // The tracker may call call() many times over the LiveData's life, so the bound statement
      // cannot be released after a single run; it goes back to Room's statement pool only when
      // this Callable is finalized by the garbage collector.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the row whose id equals the argument, or null when there is none.
   */
  @Override
  public LiveData<QuranAyah> getQuranAyahById(final int id) {
    final String _sql = "SELECT * FROM quran_ayah WHERE id == ?";
    // One placeholder is declared for the single id parameter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite parameters are 1-based. Binding happens before the LiveData exists, so the id is
    // fixed for the lifetime of the returned LiveData; watching a different id requires a new
    // call.
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<QuranAyah>() {
      @Override
      public QuranAyah call() throws Exception {
        // Each re-run reuses the statement bound above, so after an invalidation the same id is
        // queried again.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final QuranAyah _result;
          // moveToFirst reads only the first matching row; if several rows share the id the rest
          // are ignored, and if none match the LiveData emits null, which observers must handle.
          if(_cursor.moveToFirst()) {
            _result = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _result.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _result.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _result.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _result.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _result.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _result.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _result.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _result.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _result.setTranslateEn(_tmpTranslateEn);
          } else {
            // An absent row yields null rather than an empty QuranAyah, letting callers tell "not
            // found" from a row whose fields are all NULL.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same lifetime rule as the other LiveData methods: the statement and its bound id stay
      // reserved until this Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits every row whose juz equals the argument; rows with a NULL juz never match, because NULL
   * == 30 is not true in SQL.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahByJuz(final int juz) {
    final String _sql = "SELECT * FROM quran_ayah WHERE juz == ?";
    // A single placeholder for juz; the number must match the ? count or binding would target a
    // missing slot.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int widens to long for bindLong, so every int value binds exactly.
    _statement.bindLong(_argIndex, juz);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        // Runs again with the same bound juz whenever quran_ayah changes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item.setTranslateEn(_tmpTranslateEn);
            _result.add(_item);
          }
          // When no row has that juz, this is an empty but non-null List.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement holding the juz binding is pooled again only once this Callable is
      // finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits rows whose id appears in the given list; the SQL text is assembled per call because the
   * number of placeholders depends on the list size.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahByListID(final List<String> id) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM quran_ayah WHERE id IN (");
    // The size is read once here, so a null list throws NullPointerException immediately; an empty
    // list produces IN (), which SQLite accepts and which matches no rows.
    final int _inputSize = id.size();
    // appendPlaceholders writes one ? per element, separated by commas; with three ids the SQL
    // becomes SELECT * FROM quran_ayah WHERE id IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The leading 0 counts fixed placeholders outside the IN list, of which there are none, so
    // with three ids _argCount is 3.
    final int _argCount = 0 + _inputSize;
    // The pooled statement must be acquired with room for every placeholder in the assembled SQL
    // before any binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Elements bind in iteration order from index 1, so ["4", "9"] puts "4" at index 1 and "9" at
    // index 2. The list is read now, so later changes to the caller's list do not alter this
    // LiveData's query.
    for (String _item : id) {
      // A null element binds SQL NULL, which equals no id, so it takes a placeholder but never
      // adds a match.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // IN tests membership, so listing the same id twice does not return its row twice.
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item_1;
            _item_1 = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item_1.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item_1.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item_1.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item_1.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item_1.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item_1.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item_1.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item_1.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item_1.setTranslateEn(_tmpTranslateEn);
            _result.add(_item_1);
          }
          // Result order follows SQLite's scan, not the order of the ids in the given list.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement carries the SQL assembled for this list size and its bindings until the
      // Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits every row stored with the given page value, with no ORDER BY applied.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahByPage(final int page) {
    // Rows with a NULL page are never returned, since NULL == ? is not true.
    final String _sql = "SELECT * FROM quran_ayah WHERE page == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The page is bound once at call time and reused on every re-run of the query.
    _statement.bindLong(_argIndex, page);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        // Each invalidation of quran_ayah re-executes this same page query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item.setTranslateEn(_tmpTranslateEn);
            _result.add(_item);
          }
          // A page value with no rows yields an empty list rather than null.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Kept alive with its page binding until the Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits every row of the given surah; without ORDER BY, ascending ayah order is not guaranteed
   * by SQL.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahBySurah(final int surah) {
    // Matching uses the surah column only, so all juz and pages of that surah are included.
    final String _sql = "SELECT * FROM quran_ayah WHERE surah == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The surah argument is fixed here for the life of the returned LiveData.
    _statement.bindLong(_argIndex, surah);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item.setTranslateEn(_tmpTranslateEn);
            _result.add(_item);
          }
          // An unknown surah number gives an empty list, not null.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same release rule: the surah binding stays with the statement until finalization.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits one row per distinct (surah, juz) pair, each describing where that pair begins.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahBySurahJuzDistinct() {
    // With a single MIN aggregate, SQLite takes the bare columns id, ayah, arabic, latin and
    // translate_id from the row holding that minimum page; if surah 2 spans juz 1 on pages 2 to 21
    // and juz 2 from page 22, the output has two surah 2 rows, with page 2 and page 22. When
    // several rows tie on the minimum page, one of them is used.
    final String _sql = "SELECT id, surah, ayah, arabic, latin, translate_id, MIN(page) as page, juz FROM quran_ayah GROUP BY surah, juz";
    // No parameters, so the statement is acquired with 0 arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Lookups follow the SELECT list, which omits translate_en, so no index is fetched for
          // it and setTranslateEn is never called; each item keeps whatever default QuranAyah
          // gives that field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          // One item per group, so the list length equals the number of distinct (surah, juz)
          // pairs in the table.
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            // This page is the group's minimum, not the page of every ayah in the group.
            _item.setPage(_tmpPage);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            _result.add(_item);
          }
          // An empty table yields an empty list; grouping produces no rows from no input.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement has no bindings but still goes back to the pool only when this Callable is
      // finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns every row matching both surah and ayah as a list, while getQuranBySurahAndAyah keeps
   * only the first match.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahBySurahNAyah(final int surah, final int ayah) {
    // In SQLite == and = are the same comparison, so this filter matches exactly what the
    // single-row variant matches.
    final String _sql = "SELECT * FROM quran_ayah WHERE surah == ? AND ayah == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surah);
    // Binding order must follow the ? order in the SQL, surah first then ayah; swapping them would
    // search for the ayah number as a surah.
    _argIndex = 2;
    _statement.bindLong(_argIndex, ayah);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        // Both bound values are reused on each re-run after quran_ayah changes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item.setTranslateEn(_tmpTranslateEn);
            _result.add(_item);
          }
          // No match gives an empty list; duplicates of the same pair, if present, all appear.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the two-argument statement only once the Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits one row per distinct page value.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranByPageDisticnt() {
    // GROUP BY without any aggregate lets SQLite take the other columns from an arbitrary row of
    // each page, so the result works as a list of pages, not as a reliable first-ayah-of-page
    // lookup; all rows with a NULL page form one group.
    final String _sql = "SELECT * FROM quran_ayah GROUP BY page";
    // No placeholders, so 0 arguments are reserved.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            _item = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _item.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _item.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _item.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _item.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _item.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _item.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _item.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _item.setTranslateEn(_tmpTranslateEn);
            _result.add(_item);
          }
          // The list holds as many items as there are distinct page values, or none for an empty
          // table.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The parameterless statement is still held until the Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the first row matching both surah and ayah, or null when none exists.
   */
  @Override
  public LiveData<QuranAyah> getQuranBySurahAndAyah(final int surah, final int ayah) {
    // Uses = where the list variant uses ==; SQLite treats both identically.
    final String _sql = "SELECT * FROM quran_ayah WHERE surah = ? AND ayah = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surah);
    _argIndex = 2;
    _statement.bindLong(_argIndex, ayah);
    // Watches quran_ayah, so the emitted value updates if the matching row is changed, added or
    // removed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<QuranAyah>() {
      @Override
      public QuranAyah call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
          final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
          final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
          final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
          final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
          final QuranAyah _result;
          // Only the first matching row is read; any further rows with the same pair are ignored.
          if(_cursor.moveToFirst()) {
            _result = new QuranAyah();
            final String _tmpArabic;
            _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
            _result.setArabic(_tmpArabic);
            final Integer _tmpAyah;
            if (_cursor.isNull(_cursorIndexOfAyah)) {
              _tmpAyah = null;
            } else {
              _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
            }
            _result.setAyah(_tmpAyah);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _result.setId(_tmpId);
            final Integer _tmpJuz;
            if (_cursor.isNull(_cursorIndexOfJuz)) {
              _tmpJuz = null;
            } else {
              _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
            }
            _result.setJuz(_tmpJuz);
            final String _tmpLatin;
            _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
            _result.setLatin(_tmpLatin);
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            _result.setPage(_tmpPage);
            final Integer _tmpSurah;
            if (_cursor.isNull(_cursorIndexOfSurah)) {
              _tmpSurah = null;
            } else {
              _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
            }
            _result.setSurah(_tmpSurah);
            final String _tmpTranslateId;
            _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
            _result.setTranslateId(_tmpTranslateId);
            final String _tmpTranslateEn;
            _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
            _result.setTranslateEn(_tmpTranslateEn);
          } else {
            _result = null;
          }
          // Null here means no row matched the pair at the time of this run.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released together with its surah and ayah bindings when the Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same lookup as getQuranBySurahAndAyah, but it runs on the calling thread, blocks until the row
   * is read and returns the value directly, with no change tracking.
   */
  @Override
  public QuranAyah getQuranBySurahAndAyahSync(final int surah, final int ayah) {
    final String _sql = "SELECT * FROM quran_ayah WHERE surah = ? AND ayah = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surah);
    _argIndex = 2;
    _statement.bindLong(_argIndex, ayah);
    // Throws IllegalStateException if the current thread is inside a suspending Room transaction,
    // since this blocking call must stay out of those.
    __db.assertNotSuspendingTransaction();
    // The query runs exactly once, immediately, on the caller's thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfArabic = CursorUtil.getColumnIndexOrThrow(_cursor, "arabic");
      final int _cursorIndexOfAyah = CursorUtil.getColumnIndexOrThrow(_cursor, "ayah");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
      final int _cursorIndexOfLatin = CursorUtil.getColumnIndexOrThrow(_cursor, "latin");
      final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
      final int _cursorIndexOfSurah = CursorUtil.getColumnIndexOrThrow(_cursor, "surah");
      final int _cursorIndexOfTranslateId = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_id");
      final int _cursorIndexOfTranslateEn = CursorUtil.getColumnIndexOrThrow(_cursor, "translate_en");
      final QuranAyah _result;
      // Only the first matching row is mapped; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new QuranAyah();
        final String _tmpArabic;
        _tmpArabic = _cursor.getString(_cursorIndexOfArabic);
        _result.setArabic(_tmpArabic);
        final Integer _tmpAyah;
        if (_cursor.isNull(_cursorIndexOfAyah)) {
          _tmpAyah = null;
        } else {
          _tmpAyah = _cursor.getInt(_cursorIndexOfAyah);
        }
        _result.setAyah(_tmpAyah);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpJuz;
        if (_cursor.isNull(_cursorIndexOfJuz)) {
          _tmpJuz = null;
        } else {
          _tmpJuz = _cursor.getInt(_cursorIndexOfJuz);
        }
        _result.setJuz(_tmpJuz);
        final String _tmpLatin;
        _tmpLatin = _cursor.getString(_cursorIndexOfLatin);
        _result.setLatin(_tmpLatin);
        final Integer _tmpPage;
        if (_cursor.isNull(_cursorIndexOfPage)) {
          _tmpPage = null;
        } else {
          _tmpPage = _cursor.getInt(_cursorIndexOfPage);
        }
        _result.setPage(_tmpPage);
        final Integer _tmpSurah;
        if (_cursor.isNull(_cursorIndexOfSurah)) {
          _tmpSurah = null;
        } else {
          _tmpSurah = _cursor.getInt(_cursorIndexOfSurah);
        }
        _result.setSurah(_tmpSurah);
        final String _tmpTranslateId;
        _tmpTranslateId = _cursor.getString(_cursorIndexOfTranslateId);
        _result.setTranslateId(_tmpTranslateId);
        final String _tmpTranslateEn;
        _tmpTranslateEn = _cursor.getString(_cursorIndexOfTranslateEn);
        _result.setTranslateEn(_tmpTranslateEn);
      } else {
        _result = null;
      }
      // The returned object is detached from the database; later changes to the row do not reach
      // it.
      return _result;
    } finally {
      // The cursor is closed before the statement is released, because the cursor was produced
      // from that statement.
      _cursor.close();
      // Nothing re-runs this statement, so unlike the LiveData methods it returns to the pool
      // right away, even when mapping throws.
      _statement.release();
    }
  }

  /**
   * Runs a caller-built query, whose SQL and arguments are opaque here, and maps each row through
   * the tolerant converter. Only quran_ayah is watched, so if the query reads other tables,
   * changes there do not trigger a refresh.
   */
  @Override
  public LiveData<List<QuranAyah>> getQuranAyahByTranslate(final SupportSQLiteQuery query) {
    // No statement is acquired or released in this method; the query object belongs to the caller
    // and is executed again on each re-run.
    return __db.getInvalidationTracker().createLiveData(new String[]{"quran_ayah"}, false, new Callable<List<QuranAyah>>() {
      @Override
      public List<QuranAyah> call() throws Exception {
        // The caller's query is passed through unchanged, with no copy and no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
          // The list is sized from the cursor's row count before mapping, as in the other list
          // methods.
          final List<QuranAyah> _result = new ArrayList<QuranAyah>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuranAyah _item;
            // Because the caller chooses the columns, mapping goes through the converter, which
            // skips absent columns instead of throwing.
            _item = __entityCursorConverter_idFenvibexAndroidDreamquranEntityQuranAyah(_cursor);
            _result.add(_item);
          }
          // An empty or non-matching query gives an empty list, not null.
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Builds one QuranAyah from the cursor's current row without moving the cursor. Columns are
   * resolved with getColumnIndex, which returns -1 when a column is absent, so a query selecting
   * only id and surah yields items with just those two fields set and the rest at QuranAyah's
   * defaults. The lookup is repeated for every row.
   */
  private QuranAyah __entityCursorConverter_idFenvibexAndroidDreamquranEntityQuranAyah(
      Cursor cursor) {
    // Nine names are checked; any of them may be missing from a caller's SELECT.
    final int _cursorIndexOfArabic = cursor.getColumnIndex("arabic");
    final int _cursorIndexOfAyah = cursor.getColumnIndex("ayah");
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfJuz = cursor.getColumnIndex("juz");
    final int _cursorIndexOfLatin = cursor.getColumnIndex("latin");
    final int _cursorIndexOfPage = cursor.getColumnIndex("page");
    final int _cursorIndexOfSurah = cursor.getColumnIndex("surah");
    final int _cursorIndexOfTranslateId = cursor.getColumnIndex("translate_id");
    final int _cursorIndexOfTranslateEn = cursor.getColumnIndex("translate_en");
    final QuranAyah _item;
    _item = new QuranAyah();
    // Each field is set only when its column exists, so an absent column and a NULL column differ:
    // the first leaves the setter uncalled, the second calls it with null for Integer fields.
    if (_cursorIndexOfArabic != -1) {
      final String _tmpArabic;
      _tmpArabic = cursor.getString(_cursorIndexOfArabic);
      _item.setArabic(_tmpArabic);
    }
    if (_cursorIndexOfAyah != -1) {
      final Integer _tmpAyah;
      // The isNull test keeps NULL apart from 0, since getInt would report 0 for a NULL cell.
      if (cursor.isNull(_cursorIndexOfAyah)) {
        _tmpAyah = null;
      } else {
        _tmpAyah = cursor.getInt(_cursorIndexOfAyah);
      }
      _item.setAyah(_tmpAyah);
    }
    if (_cursorIndexOfId != -1) {
      final Integer _tmpId;
      if (cursor.isNull(_cursorIndexOfId)) {
        _tmpId = null;
      } else {
        _tmpId = cursor.getInt(_cursorIndexOfId);
      }
      _item.setId(_tmpId);
    }
    if (_cursorIndexOfJuz != -1) {
      final Integer _tmpJuz;
      if (cursor.isNull(_cursorIndexOfJuz)) {
        _tmpJuz = null;
      } else {
        _tmpJuz = cursor.getInt(_cursorIndexOfJuz);
      }
      _item.setJuz(_tmpJuz);
    }
    // Text columns follow the same presence check, then copy getString's value unchanged.
    if (_cursorIndexOfLatin != -1) {
      final String _tmpLatin;
      _tmpLatin = cursor.getString(_cursorIndexOfLatin);
      _item.setLatin(_tmpLatin);
    }
    if (_cursorIndexOfPage != -1) {
      final Integer _tmpPage;
      if (cursor.isNull(_cursorIndexOfPage)) {
        _tmpPage = null;
      } else {
        _tmpPage = cursor.getInt(_cursorIndexOfPage);
      }
      _item.setPage(_tmpPage);
    }
    if (_cursorIndexOfSurah != -1) {
      final Integer _tmpSurah;
      if (cursor.isNull(_cursorIndexOfSurah)) {
        _tmpSurah = null;
      } else {
        _tmpSurah = cursor.getInt(_cursorIndexOfSurah);
      }
      _item.setSurah(_tmpSurah);
    }
    // translate_id and translate_en are independent: a query may return one translation column
    // without the other.
    if (_cursorIndexOfTranslateId != -1) {
      final String _tmpTranslateId;
      _tmpTranslateId = cursor.getString(_cursorIndexOfTranslateId);
      _item.setTranslateId(_tmpTranslateId);
    }
    if (_cursorIndexOfTranslateEn != -1) {
      final String _tmpTranslateEn;
      _tmpTranslateEn = cursor.getString(_cursorIndexOfTranslateEn);
      _item.setTranslateEn(_tmpTranslateEn);
    }
    // The item is returned even when none of the nine columns were found, in which case it is a
    // default-constructed QuranAyah.
    return _item;
  }
}
