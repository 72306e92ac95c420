/*
 * Tests the translation reader, which pages through ayah translations in a ViewPager. The helpers
 * open the reader at a page and find the page fragment by the tag the pager adapter gives it. They
 * also swipe by turning a page number into a pager position with CommonUtils.getPage. One helper
 * fakes time spent on a page by setting the private readingStart field through reflection. The
 * tests cover the observer count across recreation, text and subtitle after a swipe, bookmark
 * toggling, reading reports made when a page is left, and row recycling in the list adapter.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.adapter.TerjemahListViewAdapter;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.entity.Terjemah;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;

@RunWith(RobolectricTestRunner.class)
public class TerjemahReaderActivityTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    /**
     * JUnit makes a new instance per test method, so this is read fresh for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume; the idle then finishes work those steps posted before
     * the caller looks at views.
     */
    private TerjemahReaderActivity open(int page) {
        TerjemahReaderActivity a = Robolectric.buildActivity(TerjemahReaderActivity.class,
                new Intent(app, TerjemahReaderActivity.class).putExtra("page", page)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Terjemah firstRow(TerjemahReaderActivity a) throws InterruptedException {
        ViewPager pager = a.findViewById(R.id.pager);
        // "android:switcher:<pager id>:<position>" is the tag given to each page fragment, so this
        // finds the one at the current position; its list view has the id quran_imageview.
        ListView list = a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.quran_imageview);
        // Rows arrive asynchronously, so the loop sleeps 10 ms and drains the looper until the
        // adapter has rows, for at most 1500 rounds (about 15 s); if it is still empty, getItem(0)
        // fails.
        for (int i = 0; i < 1500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Terjemah) list.getAdapter().getItem(0);
    }

    private static Fragment shownPage(TerjemahReaderActivity a) {
        ViewPager pager = a.findViewById(R.id.pager);
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }

    /** The kept page fragment watches its translations once, not once more after each turn of the screen. */
    @Test
    public void turnedScreenAddsNoWatcher() {
        ActivityController<TerjemahReaderActivity> c = Robolectric.buildActivity(TerjemahReaderActivity.class,
                new Intent(app, TerjemahReaderActivity.class).putExtra("page", 50)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = shownPage(c.get());
        // The cast assumes the fragment's lifecycle is a LifecycleRegistry, which is what exposes
        // the observer count.
        int watchers = ((LifecycleRegistry) page.getLifecycle()).getObserverCount();
        // recreate tears down and rebuilds the activity as a configuration change would; the test
        // expects the same fragment instance back and an unchanged observer count.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(page, shownPage(c.get()));
        assertEquals(watchers, ((LifecycleRegistry) page.getLifecycle()).getObserverCount());
    }

    private static void swipeTo(TerjemahReaderActivity a, int page) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(CommonUtils.getPage(page));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J7: the reader's translation button opens its page's ayah translations in the app's language; a swipe shows the next page. */
    @Test
    public void readerButtonShowsPageTranslationsInAppLanguage() throws Exception {
        // commit writes synchronously, so the settings are stored before the activity reads them;
        // "in" selects Indonesian and 604 is the page the main screen opens on.
        app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).edit()
                .putString("lang", "in").putInt("last-opening-page", 604).commit();
        ActivityController<DreamquranActivity> main = Robolectric.buildActivity(DreamquranActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only records a start intent. Pausing main before the reader is built mimics
        // the main screen leaving the foreground.
        main.get().findViewById(R.id.terjemah_imageview).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        main.pause();
        TerjemahReaderActivity a = Robolectric.buildActivity(TerjemahReaderActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 604 opens with surah 112 ayah 1, here in its Indonesian translation.
        assertEquals("Katakanlah (Muhammad), \"Dialah Allah, Yang Maha Esa", firstRow(a).getTerjemah());

        // Page 603 begins with surah 109 ayah 1, and the subtitle names that page and juz 30.
        swipeTo(a, 603);
        assertEquals("Halaman 603, juz 30", a.getSupportActionBar().getSubtitle().toString());
        Terjemah first = firstRow(a);
        assertEquals(109, (int) first.getSurah());
        assertEquals(1, (int) first.getAyah());
    }

    /** Issue 8 item 3: the bookmark button marks the page shown, not the pager position, and a second tap removes it. */
    @Test
    public void bookmarkButtonTogglesShownPage() {
        TerjemahReaderActivity a = open(50);
        // The manager uses the same application context, so it reads the store the activity writes
        // to.
        BookmarkManager manager = new BookmarkManager(app);
        a.findViewById(R.id.bookmark_imageview).performClick();
        assertNotNull(manager.getBookmarkByPage(50));
        // The count includes one record besides page 50's bookmark.
        assertEquals(2, manager.findAllBookmarked().size());

        a.findViewById(R.id.bookmark_imageview).performClick();
        assertNull(manager.getBookmarkByPage(50));
    }

    private static void readFor(TerjemahReaderActivity a, int seconds) throws Exception {
        // Moving readingStart back by the given seconds makes the reader act as if the page has
        // been open that long, without waiting in real time.
        Field start = TerjemahReaderActivity.class.getDeclaredField("readingStart");
        start.setAccessible(true);
        start.setLong(a, System.currentTimeMillis() - seconds * 1000L);
    }

    /** Only more than five minutes on a page make a reading report, for the page read. */
    @Test
    public void longReadIsReported() throws Exception {
        TerjemahReaderActivity a = open(50);
        ReadingReportManager reports = new ReadingReportManager(app);
        // 200 s is under the five-minute limit, so leaving page 50 saves no report.
        readFor(a, 200);
        swipeTo(a, 51);
        // Reports are looked up under "dreamquran-settings", the default profile name.
        assertTrue(reports.findAllReports("dreamquran-settings").isEmpty());

        // 301 s is just past 300, so leaving page 51 saves exactly one report, for page 51, with a
        // stored time above 5.
        readFor(a, 301);
        swipeTo(a, 52);
        List<DailyReport> saved = reports.findAllReports("dreamquran-settings");
        assertEquals(1, saved.size());
        assertEquals(51, (int) saved.get(0).getPage());
        assertTrue(saved.get(0).getTimeConsume() > 5);
    }

    /** A row of ayah 0 shows no number, also in a view that showed a numbered ayah before. */
    @Test
    public void unnumberedRowClearsRecycledNumber() {
        // The adapter is driven directly, without an activity; the second getView gets the first
        // row as convertView, forcing reuse of a view that already shows ayah 5's number.
        TerjemahListViewAdapter adapter = new TerjemahListViewAdapter(app);
        Terjemah numbered = new Terjemah();
        numbered.setAyah(5);
        numbered.setTerjemah("Five");
        Terjemah header = new Terjemah();
        header.setAyah(0);
        header.setTerjemah("Header");
        adapter.refresh(Arrays.asList(numbered, header));
        ListView list = new ListView(app);
        View row = adapter.getView(0, null, list);
        // Unless the number view is set to empty text for ayah 0, the reused view would still show
        // 5.
        assertEquals("", ((TextView) adapter.getView(1, row, list).findViewById(R.id.ayah_textview)).getText().toString());
    }
}
