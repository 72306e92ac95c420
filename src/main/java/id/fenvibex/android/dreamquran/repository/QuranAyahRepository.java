/*
 * Exposes Quran ayah queries to the rest of the app by forwarding each call to QuranAyahDao,
 * obtained once from QuranDatabase in the constructor. Every method but the last returns LiveData,
 * which delivers results to observers. The last method returns the row directly.
 */
package id.fenvibex.android.dreamquran.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import id.fenvibex.android.dreamquran.dao.QuranAyahDao;
import id.fenvibex.android.dreamquran.database.QuranDatabase;
import id.fenvibex.android.dreamquran.entity.QuranAyah;

import java.util.List;

public class QuranAyahRepository {
    private QuranAyahDao quranAyahDao;
    public QuranAyahRepository(Application application) {
        QuranDatabase quranDatabase = QuranDatabase.getInstance(application);
        quranAyahDao = quranDatabase.getQuranAyahDao();
    }
    public LiveData<List<QuranAyah>> getAllQuranAyahs() {
        return quranAyahDao.getAllQuranAyahs();
    }
    public LiveData<List<QuranAyah>> getQuranAyahByPage(int page) {
        return quranAyahDao.getQuranAyahByPage(page);
    }
    public LiveData<List<QuranAyah>> getQuranAyahBySurah(int surah) {
        return quranAyahDao.getQuranAyahBySurah(surah);
    }
    /**
     * The DAO method name is spelled differently from this wrapper, so searches for one name will
     * not find the other.
     */
    public LiveData<List<QuranAyah>> getQuranAyahByPageDistinct() { return quranAyahDao.getQuranByPageDisticnt(); }
    public LiveData<List<QuranAyah>> getQuranAyahBySurahJuzDistinct() { return quranAyahDao.getQuranAyahBySurahJuzDistinct(); }
    public LiveData<List<QuranAyah>> getQuranAyahByJuz(int juz) { return quranAyahDao.getQuranAyahByJuz(juz); }
    public LiveData<QuranAyah> getQuranBySurahAndAyah(int surah, int ayah) {
        return quranAyahDao.getQuranBySurahAndAyah(surah, ayah);
    }
    /**
     * Unlike getQuranBySurahAndAyah, this returns the row itself, so the query must finish before
     * the call returns on the caller's thread.
     */
    public QuranAyah getQuranBySurahAndAyahSync(int surah, int ayah) {
        return quranAyahDao.getQuranBySurahAndAyahSync(surah, ayah);
    }
}
