/*
 * Robolectric tests of the reading report: the chart row and a row per day in its list, the
 * promotion that opens InterstitialActivity, and a chart row that ReportListViewAdapter binds
 * twice. read() stores DailyReport rows directly before the screen is opened, and openReport()
 * reaches the report by clicking report_layout on the main activity. Native graphics mode makes
 * drawing into a Bitmap give real pixels, which the chart check counts. AppState is reset after
 * each test.
 */
package id.fenvibex.android.dreamquran.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.activity.InterstitialActivity;
import id.fenvibex.android.dreamquran.adapter.ReportListViewAdapter;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.view.ReportLineChartView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportFragmentTest {

    /** Stores the reading report rows of one day: pages read, minutes in all. */
    public static void read(int daysAgo, int pages, double minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        // The date is kept as an int in yyyyMMdd form, counted daysAgo days back from now.
        int date = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(cal.getTime()));
        ReadingReportManager manager = new ReadingReportManager(RuntimeEnvironment.getApplication());
        // One row for each page from 1 to pages, each with an equal share of the minutes: read(0,
        // 2, 135) writes two rows of 67.5 minutes for today.
        for (int p = 1; p <= pages; p++) {
            DailyReport report = new DailyReport();
            report.setDate(date);
            report.setPage(p);
            report.setTimeConsume(minutes / pages);
            // The same string the settings use as their default profile, which reboundChartIsDrawn
            // restores at its end.
            report.setUserId("dreamquran-settings");
            manager.saveEntity(report);
        }
    }

    @After
    public void forget() throws Exception {
        AppState.reset();
    }

    private static DreamquranActivity openReport() {
        DreamquranActivity main = Robolectric.buildActivity(DreamquranActivity.class).setup().get();
        main.findViewById(R.id.report_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** J11: the report shows the chart (its white line visible) and a row per day read, older days loaded as the list scrolls. */
    @Test
    public void reportChartAndDays() {
        read(0, 2, 135);
        read(20, 3, 10);
        ListView list = openReport().findViewById(R.id.history_listview);
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows: position 0 is the chart, then today, then the day 20 days back.
        assertEquals(3, list.getAdapter().getCount());
        View today = list.getAdapter().getView(1, null, list);
        // Page counts show as three digits, 2 as 002, and 135 minutes show as hours and minutes,
        // 02:15.
        assertEquals("002", ((TextView) today.findViewById(R.id.page_count_textview)).getText().toString());
        assertEquals("02:15", ((TextView) today.findViewById(R.id.time_textview)).getText().toString());
        View older = list.getAdapter().getView(2, null, list);
        assertEquals("003", ((TextView) older.findViewById(R.id.page_count_textview)).getText().toString());

        // The list's first child is cast to the chart view and drawn into a bitmap of its own
        // size.
        ReportLineChartView chart = (ReportLineChartView) list.getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int white = 0, other = 0;
        // Samples every second pixel in each direction and counts exact white ones; the line must
        // give some white while most of the chart is another color.
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (bitmap.getPixel(x, y) == Color.WHITE) white++; else other++;
            }
        }
        assertTrue(white > 0 && other > white);
    }

    /** J11/J18: the report screen asks the server for a promotion and opens the one it offers. */
    @Test
    public void promotionOpensInterstitial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openReport();
        Intent next = null;
        // Polls for up to 600 × 25 ms, 15 s, draining the looper each time, until some activity
        // has been started.
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(InterstitialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Promo", next.getStringExtra("title"));
    }

    /** J11, paid with a profile: a chart row bound again before the first reply comes is drawn from the reply too. */
    @Test
    public void reboundChartIsDrawn() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as purchased with profile g-21; the finally block puts the settings
        // singleton back to its defaults and reinitialises them so later tests do not see this
        // profile.
        DreamquranSettings.saveLocal(app, "purchased", true);
        DreamquranSettings.saveLocal(app, "default-profile", "g-21");
        try {
            ListView parent = new ListView(app);
            ReportListViewAdapter adapter = new ReportListViewAdapter(app);
            // Binding position 0 twice with no view to reuse creates a second chart row before the
            // first request is answered; after idling, that second view must hold seven labels.
            adapter.getView(0, null, parent);
            View chart = adapter.getView(0, null, parent);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(7, ((String[]) ReflectionHelpers.getField(chart, "labels")).length);
        } finally {
            DreamquranSettings settings = DreamquranSettings.getInstance();
            settings.purchased = false;
            settings.selectedProfile = "dreamquran-settings";
            DreamquranSettings.initFirebasePref();
        }
    }
}
