/*
 * Checks three CommonUtils helpers under Robolectric. They are the mirror between page numbers and
 * pager positions, and the base directory, which follows a folder choice kept in shared
 * preferences. The third is the juz JSON asset, which must match QuranInfo's table of juz start
 * pages.
 */
package id.fenvibex.android.dreamquran.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pageAndPagerPositionMirror() {
        // 603 to 1 and 0 to 604 fit getPage(x) = 604 − x, so applying it twice gives back the
        // input: 337 to 267 to 337.
        assertEquals(1, CommonUtils.getPage(603));
        assertEquals(604, CommonUtils.getPage(0));
        assertEquals(337, CommonUtils.getPage(CommonUtils.getPage(337)));
    }

    @Test
    public void baseDirectoryFollowsTheChosenFolder() {
        String own = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        // With no folder chosen, the base is the app's external files directory plus a trailing
        // separator.
        assertEquals(own, CommonUtils.getBaseDirectory(context));

        File chosen = new File(context.getCacheDir(), "chosen");
        // Both keys go into the preferences file named after the package: a tree path and the real
        // path it resolves to; the base directory must then follow the real path.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(CommonUtils.CACHE_PATH_KEY, "/tree/primary:chosen/")
                .putString(CommonUtils.CACHE_REAL_PATH_KEY, chosen.getAbsolutePath() + "/").commit();
        assertEquals(chosen.getAbsolutePath() + File.separator, CommonUtils.getBaseDirectory(context));
        assertEquals(CommonUtils.getRealDirectory(context), CommonUtils.getBaseDirectory(context));
    }

    @Test
    public void juzAssetTilesThePagesAsQuranInfo() throws Exception {
        JSONArray juz = new JSONObject(CommonUtils.getJsonFromAssets(context, "json/juz.json")).getJSONArray("data");
        assertEquals(30, juz.length());
        for (int i = 0; i < 30; i++) {
            assertEquals(i + 1, juz.getJSONObject(i).getInt("juz"));
            assertEquals(QuranInfo.JUZ_PAGE_START[i], juz.getJSONObject(i).getInt("start"));
            // Each juz's end equals the next juz's start, so end is exclusive; juz 30 ends at 605,
            // one past the last page.
            assertEquals(i < 29 ? QuranInfo.JUZ_PAGE_START[i + 1] : 605, juz.getJSONObject(i).getInt("end"));
        }
    }
}
