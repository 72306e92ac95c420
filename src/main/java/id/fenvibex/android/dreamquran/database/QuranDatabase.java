/*
 * Keeps one Room database over the quran_ayah table and hands out its QuranAyahDao.
 */
package id.fenvibex.android.dreamquran.database;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import id.fenvibex.android.dreamquran.dao.QuranAyahDao;
import id.fenvibex.android.dreamquran.entity.QuranAyah;

/**
 * The Quran text and translations, opened read-only from the shipped asset databases/quran.db.
 */
@Database(entities = {QuranAyah.class}, version = 1, exportSchema = false)
public abstract class QuranDatabase extends RoomDatabase {
    // Built on the first getInstance call and shared after that.
    private static QuranDatabase instance;

    public abstract QuranAyahDao getQuranAyahDao();

    // synchronized so that concurrent first calls get the same object; taking the Application
    // means the singleton keeps no activity alive.
    public static synchronized QuranDatabase getInstance(Application application) {
        if (instance == null) {
            instance = Room.databaseBuilder(application, QuranDatabase.class, "quran.db")
                    .createFromAsset("databases/quran.db")
                    .build();
        }
        return instance;
    }
}
