/*
 * Keeps one Room database over the block table and hands out its BlockDao.
 */
package id.fenvibex.android.dreamquran.database;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import id.fenvibex.android.dreamquran.dao.BlockDao;
import id.fenvibex.android.dreamquran.entity.Block;

/**
 * The ayah outlines of each page, opened read-only from the shipped asset databases/block.db.
 */
@Database(entities = {Block.class}, version = 1, exportSchema = false)
public abstract class BlockDatabase extends RoomDatabase {
    // Built on the first getDatabase call and reused afterwards.
    private static BlockDatabase instance;

    public abstract BlockDao getBlockDao();

    // synchronized so that two threads cannot each build a database. createFromAsset copies the
    // asset only when no block.db file exists yet.
    public static synchronized BlockDatabase getDatabase(Application application) {
        if (instance == null) {
            instance = Room.databaseBuilder(application, BlockDatabase.class, "block.db")
                    .createFromAsset("databases/block.db")
                    .build();
        }
        return instance;
    }
}
