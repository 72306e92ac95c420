/*
 * Queries two Room databases under Robolectric: the ayah table and the table of ayah outline
 * blocks on each page. Queries return LiveData, so await observes each one and pumps the main
 * looper until a value arrives. The tests check that a translation follows the app's current
 * locale, and that a touch point on page 2 falls inside exactly one ayah's outline.
 */
package id.fenvibex.android.dreamquran.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import id.fenvibex.android.dreamquran.entity.Block;
import id.fenvibex.android.dreamquran.entity.QuranAyah;
import id.fenvibex.android.dreamquran.util.BlockUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private static <T> T await(LiveData<T> live) throws InterruptedException {
        Object[] value = new Object[1];
        live.observeForever(v -> value[0] = v);
        for (int i = 0; i < 1000 && value[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (T) value[0];
    }

    @Test
    public void readsTranslationInAppLanguage() throws Exception {
        QuranAyah ayah = await(QuranDatabase.getInstance(app).getQuranAyahDao().getQuranBySurahAndAyah(112, 1));
        assertEquals("Say, \"He is Allah, [who is] One", ayah.getTranslate(app));
        // The same entity gives Indonesian text after the resource configuration changes, so
        // getTranslate picks the language at each call, not when the row is loaded.
        RuntimeEnvironment.setQualifiers("in");
        assertEquals("Katakanlah (Muhammad), \"Dialah Allah, Yang Maha Esa", ayah.getTranslate(app));
    }

    @Test
    public void pressOnPageFindsAyahOfThatBand() throws Exception {
        BlockDatabase db = BlockDatabase.getDatabase(app);
        List<Integer> hits = new ArrayList<>();
        // The touch point is a Block with only left and top set, at (250, 400).
        Block touch = new Block();
        touch.setLeft(250);
        touch.setTop(400);
        // For each ayah on page 2, the loop loads its outline blocks and asks BlockUtils.isInside,
        // with the size arguments 500 and 800, whether the touch lies inside; only ayah 3 may
        // match.
        for (Block ayah : await(db.getBlockDao().getAyah(2))) {
            List<Block> outline = await(db.getBlockDao().getBlock(2, ayah.getSurah(), ayah.getAyah()));
            if (BlockUtils.isInside(outline.toArray(new Block[0]), outline.size(), touch, 500, 800)) {
                hits.add(ayah.getAyah());
            }
        }
        assertEquals(Collections.singletonList(3), hits);
    }
}
