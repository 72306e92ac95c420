/*
 * Drives the app's launch path under Robolectric. It resolves the package's launcher intent and
 * runs the splash activity, then advances the main looper by one second of simulated time. It then
 * builds the main activity from the intent the splash asked to start. AppState.reset runs before
 * each test so app-wide state from an earlier test does not carry over. The final checks read the
 * fragment in the frame container, the toolbar view and the last permission request the shadow
 * recorded.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.fragment.SurahListFragment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    /** J1: the launcher's splash leads, on a first run, to the main screen showing the surah list. */
    @Test
    public void firstRunReachesSurahList() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the manifest as Robolectric parses it, so the next
        // assertion checks that the splash is the declared entry point, not just that it can be
        // started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        // idleFor moves the looper clock forward one second and runs every task due by then; a
        // plain idle would run only tasks already due, so anything posted with a delay would be
        // missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This is only the intent the splash asked to start; Robolectric does not launch it, so
        // the main activity is built from it by hand below.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DreamquranActivity.class.getName(), next.getComponent().getClassName());

        DreamquranActivity main = Robolectric.buildActivity(DreamquranActivity.class, next).setup().get();
        // Drains work posted during setup, such as fragment transactions, before the container is
        // queried.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
        assertTrue(shown instanceof SurahListFragment);
        assertNotNull(main.findViewById(R.id.toolbar));
        // A non-null value only proves that some permission was requested during startup, not
        // which one.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }
}
