/*
 * Gives callers LiveData lists of Block rows by delegating every query to the BlockDao from the
 * BlockDatabase instance returned for the application. The repository holds only the DAO and adds
 * no caching or filtering of its own.
 */
package id.fenvibex.android.dreamquran.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import id.fenvibex.android.dreamquran.dao.BlockDao;
import id.fenvibex.android.dreamquran.database.BlockDatabase;
import id.fenvibex.android.dreamquran.entity.Block;

import java.util.List;

public class BlockRepository {
    private BlockDao blockDao;

    /**
     * Taking an Application rather than an Activity context means the database is tied to the
     * app's lifetime.
     */
    public BlockRepository(Application application) {
        BlockDatabase db = BlockDatabase.getDatabase(application);
        this.blockDao = db.getBlockDao();
    }
    public LiveData<List<Block>> getBlock(int page) {
        return blockDao.getBlock(page);
    }
    public LiveData<List<Block>> getBlock(int page, int surahId, int ayahId) {
        return blockDao.getBlock(page, surahId, ayahId);
    }
    public LiveData<List<Block>> getAyah(int page) {
        return blockDao.getAyah(page);
    }
}
