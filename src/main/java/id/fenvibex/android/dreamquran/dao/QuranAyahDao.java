/*
 * Queries the quran_ayah table. Most methods return LiveData that updates when the table changes;
 * getQuranBySurahAndAyahSync returns a row directly.
 */
package id.fenvibex.android.dreamquran.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import id.fenvibex.android.dreamquran.entity.QuranAyah;

import java.util.List;

@Dao
public interface QuranAyahDao {
    @Query("SELECT * FROM quran_ayah")
    LiveData<List<QuranAyah>> getAllQuranAyahs();

    /**
     * Emits null when no row has that id.
     */
    @Query("SELECT * FROM quran_ayah WHERE id == :id")
    LiveData<QuranAyah> getQuranAyahById(int id);

    @Query("SELECT * FROM quran_ayah WHERE juz == :juz")
    LiveData<List<QuranAyah>> getQuranAyahByJuz(int juz);

    /**
     * Room expands the list into one bound placeholder per element.
     */
    @Query("SELECT * FROM quran_ayah WHERE id IN (:id)")
    LiveData<List<QuranAyah>> getQuranAyahByListID(List<String> id);

    @Query("SELECT * FROM quran_ayah WHERE page == :page")
    LiveData<List<QuranAyah>> getQuranAyahByPage(int page);

    @Query("SELECT * FROM quran_ayah WHERE surah == :surah")
    LiveData<List<QuranAyah>> getQuranAyahBySurah(int surah);

    /**
     * Returns one row per surah and juz pair, with the smallest page of that pair. SQLite takes
     * the other bare columns from a row that has that page.
     */
    @Query("SELECT id, surah, ayah, arabic, latin, translate_id, MIN(page) as page, juz FROM quran_ayah GROUP BY surah, juz")
    LiveData<List<QuranAyah>> getQuranAyahBySurahJuzDistinct();

    @Query("SELECT * FROM quran_ayah WHERE surah == :surah AND ayah == :ayah")
    LiveData<List<QuranAyah>> getQuranAyahBySurahNAyah(int surah, int ayah);

    /**
     * One row per page; SQLite chooses which ayah stands for it.
     */
    @Query("SELECT * FROM quran_ayah GROUP BY page")
    LiveData<List<QuranAyah>> getQuranByPageDisticnt();

    @Query("SELECT * FROM quran_ayah WHERE surah = :surah AND ayah = :ayah")
    LiveData<QuranAyah> getQuranBySurahAndAyah(int surah, int ayah);

    /**
     * Blocking form of the query above; Room rejects it on the main thread unless the database
     * allows that.
     */
    @Query("SELECT * FROM quran_ayah WHERE surah = :surah AND ayah = :ayah")
    QuranAyah getQuranBySurahAndAyahSync(int surah, int ayah);

    /**
     * observedEntities ties the LiveData to quran_ayah so that it refreshes; the caller builds the
     * SQL and its arguments.
     */
    @RawQuery(observedEntities = QuranAyah.class)
    LiveData<List<QuranAyah>> getQuranAyahByTranslate(SupportSQLiteQuery query);
}
