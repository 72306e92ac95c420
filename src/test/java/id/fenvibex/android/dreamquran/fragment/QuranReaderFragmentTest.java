/*
 * Robolectric tests of the reader screen: opening at the stored page, toolbar titles, a tap that
 * toggles the system bars, page turns, night mode, image reload, the saved last page,
 * reading-report timing and the fallbacks for image downloads. The ViewPager counts backwards,
 * item 604 minus page, so page 51 is item 553, and every turn here computes its item that way.
 * pageImage, waitFor and pageAt are static and package-visible because PageQuranFragmentTest uses
 * them too. Timed tests move the main looper clock with idleFor, while waitFor sleeps in real time
 * for work on other threads.
 */
package id.fenvibex.android.dreamquran.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.utils.CommonUtils;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "id.fenvibex.android.dreamquran.fragment")
public class QuranReaderFragmentTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    static ImageView pageImage(PageQuranFragment f) {
        // Needs the fragment's view to have been created; the page image is found by id inside it.
        return f.getView().findViewById(R.id.quran_imageview);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 50 ms of real time and drains the main looper, so background threads
        // can finish and deliver their results; after 200 passes, about 10 s, the final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static PageQuranFragment pageAt(QuranReaderFragment reader, int page) {
        // fragList is private, so it is read by reflection. It is keyed by pager position counted
        // from the end: page 50 sits at 554 and page 604 at 0. The get returns null for a position
        // whose fragment has not been created.
        SparseArray<PageQuranFragment> list = ReflectionHelpers.getField(reader, "fragList");
        return list.get(604 - page);
    }

    private ActivityController<DreamquranActivity> openAt(int page) {
        // commit() stores the start page synchronously, before the activity is built.
        app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).edit().putInt("last-opening-page", page).commit();
        ActivityController<DreamquranActivity> c = Robolectric.buildActivity(DreamquranActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static QuranReaderFragment reader(DreamquranActivity main) {
        return (QuranReaderFragment) main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private static boolean barsHidden(DreamquranActivity main) {
        // The bars count as hidden while the decor view's system UI visibility has the fullscreen
        // flag set.
        return (main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /** J4 and J1: a later run reopens the reader at the last page; tap, swipe, night mode, reload, last page. */
    @Test
    public void readerShowsAndTurnsPages() throws Exception {
        ActivityController<DreamquranActivity> c = openAt(50);
        DreamquranActivity main = c.get();
        QuranReaderFragment reader = reader(main);
        PageQuranFragment page50 = pageAt(reader, 50);
        waitFor(() -> pageImage(page50).getDrawable() != null);
        assertTrue(new File(CommonUtils.getRealDirectory(app), "DQ_050.png").exists());
        assertEquals("3. Surah Ali Imran", main.getSupportActionBar().getTitle().toString());
        assertEquals("Page 50, juz 3", main.getSupportActionBar().getSubtitle().toString());
        // 100% in the progress text shows the image finished loading.
        assertEquals("100%", ((TextView) page50.getView().findViewById(R.id.progress_textview)).getText().toString());

        // A tap on the page hides the bars and the next tap shows them again; idling after each
        // runs the posted change.
        pageImage(page50).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(barsHidden(main));
        pageImage(page50).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!barsHidden(main));

        ViewPager pager = reader.getView().findViewById(R.id.pager);
        // 604 - 51 = 553 is page 51's item; the titles change once the looper is drained.
        pager.setCurrentItem(604 - 51);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Page 51, juz 3", main.getSupportActionBar().getSubtitle().toString());
        PageQuranFragment page51 = pageAt(reader, 51);
        waitFor(() -> pageImage(page51).getDrawable() != null);

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_night_mode));
        // Night mode shows up as a color filter on the drawable's paint.
        assertNotNull(((BitmapDrawable) pageImage(page51).getDrawable()).getPaint().getColorFilter());

        File cached = new File(CommonUtils.getRealDirectory(app), "DQ_051.png");
        // Deleting the cached file makes the reload fetch the page again. Right after the reload
        // the drawable has no bitmap, and the wait needs both the new file and a new bitmap.
        cached.delete();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_reload_image));
        assertNull(((BitmapDrawable) pageImage(page51).getDrawable()).getBitmap());
        waitFor(() -> cached.exists() && ((BitmapDrawable) pageImage(page51).getDrawable()).getBitmap() != null);
        // Night mode's filter must survive the reload.
        assertNotNull(((BitmapDrawable) pageImage(page51).getDrawable()).getPaint().getColorFilter());

        // Pausing saves the page on screen, 51, as the page to open next time.
        c.pause();
        assertEquals(51, app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).getInt("last-opening-page", -1));
    }

    /** Only a page read more than 90 s goes into the reading report, under that page, and becomes the last-read page. */
    @Test
    public void longReadingSavesReport() throws Exception {
        DreamquranActivity main = openAt(100).get();
        ViewPager pager = reader(main).getView().findViewById(R.id.pager);
        ReadingReportManager reports = new ReadingReportManager(app);
        // Looper time, not real time: page 100 stays 30 s, under the 90 s limit, and page 101
        // stays 91 s, over it. Turning to 102 ends the reading of 101.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pager.setCurrentItem(604 - 101);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        pager.setCurrentItem(604 - 102);
        waitFor(() -> !reports.findAllReports().isEmpty());
        // A short extra wait lets a second report, if any were written, arrive before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, reports.findAllReports().size());
        DailyReport report = reports.findAllReports().get(0);
        assertEquals(101, report.getPage());
        // The time is in minutes: 91 s is about 1.52, just over 1.5.
        assertTrue(report.getTimeConsume() > 1.5);
        assertEquals(101, app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).getInt("last-reading-page", -1));
    }

    /** Paused and resumed, the reader keeps one page listener and counts no time in the background as reading. */
    @Test
    public void resumedReaderReportsOnlyReading() throws Exception {
        ActivityController<DreamquranActivity> c = openAt(100);
        ViewPager pager = reader(c.get()).getView().findViewById(R.id.pager);
        // mOnPageChangeListeners is private to ViewPager; its size before pausing is compared
        // after resuming to catch a listener added again on resume.
        int listeners = ReflectionHelpers.<List<?>>getField(pager, "mOnPageChangeListeners").size();
        c.pause();
        // 100 s pass in the background; since time away is not counted, leaving page 100 must
        // write no report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        c.resume();
        assertEquals(listeners, ReflectionHelpers.<List<?>>getField(pager, "mOnPageChangeListeners").size());
        pager.setCurrentItem(604 - 101);
        Thread.sleep(300);
        assertTrue(new ReadingReportManager(app).findAllReports().isEmpty());
    }

    /** A page the app's server fails to give comes from Firebase Storage. */
    @Test
    public void failedDownloadFallsBackToStorage() throws Exception {
        // A width the server cannot render: it answers with an error.
        app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).edit().putInt("page-width", 50000).commit();
        QuranReaderFragment reader = reader(openAt(7).get());
        PageQuranFragment page = pageAt(reader, 7);
        waitFor(() -> pageImage(page).getDrawable() != null);
        assertEquals(View.GONE, page.getView().findViewById(R.id.info_view).getVisibility());
        assertTrue(new File(CommonUtils.getRealDirectory(app), "DQ_007.png").exists());
    }

    /** Offline, a page not on disk ends at its error view: the cache gives up at once and Storage cannot be reached either. */
    @Test
    public void offlinePageShowsErrorView() throws Exception {
        new File(CommonUtils.getRealDirectory(app), "DQ_009.png").delete();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and the server property below
        // points at port 1 of the local host, so requests there fail to connect.
        shadowOf(cm).setActiveNetworkInfo(null);
        String server = System.getProperty("dreamquran.server");
        System.setProperty("dreamquran.server", "http://127.0.0.1:1/");
        try {
            PageQuranFragment page = pageAt(reader(openAt(9).get()), 9);
            waitFor(() -> page.getView().findViewById(R.id.info_view).getVisibility() == View.VISIBLE);
            // Once the error view shows, the progress gauge must be gone.
            assertEquals(View.GONE, page.getView().findViewById(R.id.progress_gaugeview).getVisibility());
        } finally {
            // Restored in finally so later tests reach the usual server.
            System.setProperty("dreamquran.server", server);
        }
    }
}
