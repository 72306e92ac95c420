/*
 * Tests QuranReaderActivity, opened on page 3, covering reading, bookmarking, translation,
 * recitation, the ayah popup and reading reports. AudioManagerTest.hear records what the player
 * plays into played, and AudioManagerTest.runUntil waits for asynchronous results. Singletons are
 * reset before and after each test so that no reader or player leaks between tests.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.fragment.PageQuranFragment;
import id.fenvibex.android.dreamquran.manager.AudioManagerTest;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;

/** J21: the reader as an activity, opened by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class QuranReaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in play order by AudioManagerTest.hear; the assertions compare its first entries.
     */
    private final List<String> played = new ArrayList<>();

    @Before
    public void player() throws Exception {
        AppState.reset();
        AudioManagerTest.hear(app, played);
    }

    @After
    public void after() throws Exception {
        AppState.reset();
    }

    /**
     * The pager keeps neighbouring pages as fragments too, and only the current one has its menu
     * visible, so that flag picks the shown page; returns null if none has it, which fails at the
     * caller.
     */
    private static PageQuranFragment shownPage(QuranReaderActivity reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible()) return (PageQuranFragment) f;
        }
        return null;
    }

    @Test
    public void readsBookmarksTranslatesAndRecites() throws Exception {
        QuranReaderActivity reader = Robolectric.buildActivity(QuranReaderActivity.class,
                new Intent(app, QuranReaderActivity.class).putExtra("page", 3)).setup().get();
        assertEquals(QuranInfo.getSuraNameFromPage(3), reader.getSupportActionBar().getTitle());
        ImageView image = shownPage(reader).getView().findViewById(R.id.quran_imageview);
        // The page image loads asynchronously, so this waits for it before tapping it.
        AudioManagerTest.runUntil(() -> image.getDrawable() != null);
        image.performClick();

        reader.findViewById(R.id.bookmark_imageview).performClick();
        // The bookmark is checked right after the click, so saving it must happen synchronously.
        assertNotNull(new BookmarkManager(reader).getBookmarkByPage(3));
        reader.findViewById(R.id.terjemah_imageview).performClick();
        assertEquals(TerjemahReaderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        reader.findViewById(R.id.play_imageview).performClick();
        // Waits until at least two items have played; the first two must be "006" and "007", in
        // that order.
        AudioManagerTest.runUntil(() -> played.size() >= 2);
        assertEquals(Arrays.asList("006", "007"), played.subList(0, 2));

        shadowOf(reader).clickMenuItem(R.id.reciter_ghamdi);
        // Choosing this reciter must store 2 under "recitation".
        assertEquals(2, id.fenvibex.android.dreamquran.common.DreamquranSettings.getPrefs(app).getInt("recitation", -1));
    }

    @Test
    public void popupPlaysItsAyah() throws Exception {
        QuranReaderActivity reader = Robolectric.buildActivity(QuranReaderActivity.class,
                new Intent(app, QuranReaderActivity.class).putExtra("page", 3)).setup().get();
        PageQuranFragment page = shownPage(reader);
        ImageView image = page.getView().findViewById(R.id.quran_imageview);
        AudioManagerTest.runUntil(() -> image.getDrawable() != null);
        // Long-presses with these arguments straight on the page; the popup this opens must play
        // exactly one item, "008".
        page.onLongClickAction(3, 2, 8, new PointF(), new PointF(), image.getHeight());
        AudioManagerTest.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ic_play).performClick();
        AudioManagerTest.runUntil(() -> played.size() >= 1);
        assertEquals(Arrays.asList("008"), played);
    }

    /** More than two minutes on page 3, then a swipe to page 4: the report and the last reading page are page 3's. */
    @Test
    public void longReadIsReportedForPageRead() throws Exception {
        QuranReaderActivity reader = Robolectric.buildActivity(QuranReaderActivity.class,
                new Intent(app, QuranReaderActivity.class).putExtra("page", 3)).setup().get();
        // Backdates the start by 121 s, just over the two minutes the test is about, without
        // waiting.
        ReflectionHelpers.setField(reader, "readingStart", System.currentTimeMillis() - 121_000);
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(CommonUtils.getPage(4));
        ReadingReportManager reports = new ReadingReportManager(app);
        // The report is written when the page changes and may arrive later, so this waits for it.
        AudioManagerTest.runUntil(() -> !reports.findAllReports("dreamquran-settings").isEmpty());
        // The report and the saved page must be page 3's, the page that was read, not page 4,
        // where the swipe landed.
        assertEquals(3, (int) reports.findAllReports("dreamquran-settings").get(0).getPage());
        assertEquals(3, DreamquranSettings.getPrefs(app).getInt("last-reading-page", -1));
    }
}
