/*
 * Tests DreamquranActivity's own work: the reading-trend label in the drawer, how calculateTrend
 * classifies lists of daily pages, registering the push token once, the thread that register's
 * callback runs on, and system UI flags after an insets pass. Each test starts with AppState.reset
 * so that singleton screens and managers from earlier tests are not reused.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.entity.User;
import id.fenvibex.android.dreamquran.fragment.ReportFragmentTest;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;

@RunWith(RobolectricTestRunner.class)
public class DreamquranActivityJobsTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** J11: opening the drawer shows the trend of the last eight days. */
    @Test
    public void drawerShowsTrendUp() {
        // Seeds reading reports with ReportFragmentTest's helper; the assertion below expects them
        // to give a rising trend.
        ReportFragmentTest.read(0, 4, 20);
        DreamquranActivity main = Robolectric.buildActivity(DreamquranActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opening the drawer posts its work to the main looper; idling runs that work so the label
        // is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.tilawah_trend_up), ((TextView) main.findViewById(R.id.report_textview)).getText().toString());
    }

    /** The trend sums the day-to-day changes of days 1..7: falling, even, no data. */
    @Test
    public void trendDownAndFlat() {
        DreamquranActivity main = Robolectric.buildActivity(DreamquranActivity.class).setup().get();
        TextView text = main.findViewById(R.id.report_textview);
        ImageView arrow = main.findViewById(R.id.report_imageview);
        // Days 1..7 here are 5,2,2,0,0,0,1. The day-to-day changes are -3,0,-2,0,0,+1, which sum
        // to -4, a fall. Day 0 is not counted.
        main.calculateTrend(text, arrow, days(0, 5, 2, 2, 0, 0, 0, 1));
        assertEquals(main.getString(R.string.tilawah_trend_down), text.getText().toString());
        // Days 1..7 are 3,1,3,3,0,0,3, with changes -2,+2,0,-3,0,+3 that sum to 0, so the trend is
        // flat. The 9 at day 0 has no effect.
        main.calculateTrend(text, arrow, days(9, 3, 1, 3, 3, 0, 0, 3));
        assertEquals(main.getString(R.string.tilawah_trend_flat), text.getText().toString());
        // Changes summing to +1 set a rising label first, so the empty-list check that follows
        // cannot pass on leftover flat text.
        main.calculateTrend(text, arrow, days(0, 0, 0, 0, 0, 0, 0, 1));
        main.calculateTrend(text, arrow, new ArrayList<>());
        assertEquals(main.getString(R.string.tilawah_trend_flat), text.getText().toString());
    }

    /**
     * Builds one DailyReport per argument with only its page count set, in argument order, so
     * index 0 is the first value given.
     */
    private static List<DailyReport> days(int... pages) {
        List<DailyReport> list = new ArrayList<>();
        for (int p : pages) {
            DailyReport report = new DailyReport();
            report.setPage(p);
            list.add(report);
        }
        return list;
    }

    /** J17: at start the push token is registered once with the register server; topic "production" joined. */
    @Test
    @SuppressWarnings("unchecked")
    public void tokenRegisteredOnce() throws Exception {
        // The "firebase-messaging" prefs are where the token and the joined topics are read back
        // for the assertions.
        SharedPreferences push = app.getSharedPreferences("firebase-messaging", 0);
        Robolectric.buildActivity(DreamquranActivity.class).setup();
        // Registration runs off the main thread; this polls for the "registered" flag for up to
        // 600 × 25 ms = 15 s, idling the looper each round so that posted callbacks run.
        for (int i = 0; i < 600 && !app.getSharedPreferences("dreamquran-settings", 0).getBoolean("registered", false); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A second start, after registration is done, must not post the token again.
        Robolectric.buildActivity(DreamquranActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives any duplicate post time to reach the server before the posts are counted.
        Thread.sleep(300);
        Object server = System.getProperties().get("dreamquran.stand-in");
        // The server object was put into the system properties by StandInServerListener; its
        // public "registered" field holds the posted bodies and is copied before it is filtered.
        List<String> posts = new ArrayList<>((List<String>) server.getClass().getField("registered").get(server));
        assertEquals(1, posts.stream().filter(p -> p.contains(push.getString("token", "-"))).count());
        assertTrue(push.getStringSet("topics", null).contains("production"));
    }

    /** J17: the register server's answer reaches its listener on the UI thread. */
    @Test
    public void registerAnswersOnUiThread() throws Exception {
        List<Boolean> onUi = Collections.synchronizedList(new ArrayList<>());
        // The callback records whether it ran on the main looper; the list is synchronized because
        // the answer may arrive from another thread.
        new ReadingReportManager(app).register(new User(), () -> onUi.add(Looper.myLooper() == Looper.getMainLooper()));
        // Polls for up to 15 s, idling the main looper so that a callback posted to it can run.
        for (int i = 0; i < 600 && onUi.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList(true), onUi);
    }

    /** Bars hidden before the window is attached, then shown, stay shown when the insets next change. */
    @Test
    public void shownBarsStayShownOnInsetsChange() {
        // Stops short of visible(), so onHideNavBar below runs before the window is attached.
        ActivityController<DreamquranActivity> c = Robolectric.buildActivity(DreamquranActivity.class).create().start().postCreate(null).resume();
        DreamquranActivity main = c.get();
        main.onHideNavBar();
        c.visible();
        main.onShowNavBar();
        // the bars' insets as Android 9 and 10 hand them on to the content view
        main.findViewById(R.id.framelayout).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
        // After the insets pass, only LAYOUT_STABLE may be set, so no hide or fullscreen flag came
        // back.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, main.getWindow().getDecorView().getSystemUiVisibility());
    }
}
