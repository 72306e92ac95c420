package id.fenvibex.android.dreamquran.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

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

@RunWith(RobolectricTestRunner.class)
public class DreamquranSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        DreamquranSettings.getInstance().selectedProfile = "dreamquran-settings";
    }

    /** With a profile selected, the splash's page width and opening date are read back as saved. */
    @Test
    public void deviceKeysSurviveProfile() {
        DreamquranSettings.saveLocal(app, "default-profile", "g-42");
        app.getSharedPreferences("g-42", Context.MODE_PRIVATE).edit().putInt("last-opening-page", 5).commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        DreamquranSettings s = DreamquranSettings.getInstance(app);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, s.pageWidth);
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.ROOT).format(new Date()), s.lastOpeningDate);
    }
}
