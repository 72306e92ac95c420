/*
 * Reads the ayah outlines of a page as LiveData that queries again whenever the block table
 * changes.
 */
package id.fenvibex.android.dreamquran.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

import id.fenvibex.android.dreamquran.entity.Block;

import java.util.List;

@Dao
public interface BlockDao {
    /**
     * Every block of the page, ordered so that an ayah's blocks come together.
     */
    @Query("SELECT * FROM block WHERE page = :page ORDER BY surah, ayah, block")
    LiveData<List<Block>> getBlock(int page);

    /**
     * Only the blocks of one ayah on the page, in block order.
     */
    @Query("SELECT * FROM block WHERE page = :page AND surah = :surah AND ayah = :ayah ORDER BY block")
    LiveData<List<Block>> getBlock(int page, int surah, int ayah);

    /**
     * One row per ayah on the page.
     */
    @Query("SELECT * FROM block WHERE page = :page GROUP BY surah, ayah ORDER BY surah, ayah")
    LiveData<List<Block>> getAyah(int page);
}
