/*
 * Tests DreamquranSettings, a singleton that holds the selected profile, the purchase flag, a
 * listener, the page width and the last opening date. The same instance lives across tests, so the
 * @After hook puts the profile, flag and listener back to their defaults. The tests cover the
 * currency format, and a last-read page written to the Firebase database then delivered through
 * the listener. They also check that values saved by the splash read back while a profile is
 * selected.
 */
package id.fenvibex.android.dreamquran.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import id.fenvibex.android.dreamquran.activity.SplashScreenActivity;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;

@RunWith(RobolectricTestRunner.class)
public class DreamquranSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Without this, a profile or listener set in one test would carry into the next, since
        // getInstance returns the same object.
        DreamquranSettings.getInstance().selectedProfile = "dreamquran-settings";
        DreamquranSettings.getInstance().purchased = false;
        DreamquranSettings.getInstance().listener = null;
    }

    /** Amounts are in rupiah. */
    @Test
    public void amountsInRupiah() {
        assertTrue(DreamquranSettings.numberFormat(15000).startsWith("Rp"));
    }

    /** The reader told of a remote last-read page reads that page (paid set here: the billing stand-in answers unpaid). */
    @Test
    public void remoteLastReadIsSetWhenListenerHears() {
        DreamquranSettings s = DreamquranSettings.getInstance(app);
        s.purchased = true;
        s.selectedProfile = "g-7";
        // Stores 77 at "<profile>/prefs/last-reading-page" for profile g-7, the value
        // initFirebasePref should pick up.
        FirebaseUtil.getDatabaseInstance().getReference("g-7/prefs/last-reading-page").setValue(77);
        // A one-element array lets the lambda store a result the test can read afterwards, since a
        // captured local cannot be reassigned.
        int[] heard = {0};
        s.listener = () -> heard[0] = s.lastReadingPage;
        DreamquranSettings.initFirebasePref();
        // The database callback is delivered on the main looper, so idle lets it run and reach the
        // listener before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, heard[0]);
    }

    /** With a profile selected, the splash's page width and opening date are read back as saved. */
    @Test
    public void deviceKeysSurviveProfile() {
        // Saving "default-profile" as g-42 makes the splash work under the g-42 preferences; page
        // width and opening date must still read back as the splash saved them.
        DreamquranSettings.saveLocal(app, "default-profile", "g-42");
        app.getSharedPreferences("g-42", Context.MODE_PRIVATE).edit().putInt("last-opening-page", 5).commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        DreamquranSettings s = DreamquranSettings.getInstance(app);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, s.pageWidth);
        // The expected value is today's date as ddMMyyyy; Locale.ROOT keeps the digits independent
        // of the device locale.
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.ROOT).format(new Date()), s.lastOpeningDate);
    }
}
