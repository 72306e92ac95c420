/*
 * Checks, under Robolectric, the auto-start prompt that DreamquranActivity shows on a device
 * reporting Xiaomi as its maker. startOnXiaomi answers binds to AudioPlayerService, sets the
 * manufacturer, optionally registers MIUI's auto-start screen, starts the activity and returns the
 * newest dialog. opened drains the started intents looking for that screen. kept reads the stored
 * answer from the "dreamquran-settings" preferences. AppState.reset() runs before each test, and
 * every activity started is destroyed after it.
 */
package id.fenvibex.android.dreamquran.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.activity.SettingsActivity;
import id.fenvibex.android.dreamquran.services.AudioPlayerService;

@RunWith(RobolectricTestRunner.class)
public class AutoStartPermissionHelperTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    /**
     * Whether this component is known to the package manager decides if the prompt appears at all,
     * as noPromptWithoutSetting shows.
     */
    private static final ComponentName MIUI = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<DreamquranActivity>> started = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<DreamquranActivity> c : started) {
            c.destroy();
        }
    }

    private Dialog startOnXiaomi(boolean settingInstalled) {
        Intent bind = new Intent(app, AudioPlayerService.class);
        // Any bindService call for AudioPlayerService is answered with the binder from a freshly
        // created service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(AudioPlayerService.class, bind).create().get().onBind(bind));
        ShadowBuild.setManufacturer("Xiaomi");
        if (settingInstalled) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(MIUI);
        }
        // Kept in started so that close() destroys it even when an assertion fails.
        started.add(Robolectric.buildActivity(DreamquranActivity.class).setup());
        // Null when no dialog has been shown, which noPromptWithoutSetting relies on.
        return ShadowDialog.getLatestDialog();
    }

    private boolean opened() {
        // Each call pops one queued intent, so the loop consumes the whole queue and a second call
        // finds nothing.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MIUI.equals(i.getComponent())) {
                return true;
            }
        }
        return false;
    }

    private String kept() {
        return app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).getString("auto-start-permission", null);
    }

    /** J20: the prompt on a Xiaomi; "allow" opens MIUI's auto-start setting and is kept, so no prompt next time. */
    @Test
    public void allowOpensMakersSetting() {
        Dialog prompt = startOnXiaomi(true);
        // yearly_textview is the view whose click this test treats as the "allow" answer.
        prompt.findViewById(R.id.yearly_textview).performClick();
        assertTrue(opened());
        assertEquals("allow", kept());
        started.remove(0).destroy();
        started.add(Robolectric.buildActivity(DreamquranActivity.class).setup());
        // The newest dialog is still the first prompt, so the restarted activity showed no new
        // one.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    /** "later" opens nothing and is kept. */
    @Test
    public void laterIsKept() {
        startOnXiaomi(true).findViewById(R.id.montly_textview).performClick();
        assertFalse(opened());
        assertEquals("later", kept());
    }

    /** A Xiaomi without the setting screen gets no prompt. */
    @Test
    public void noPromptWithoutSetting() {
        assertNull(startOnXiaomi(false));
    }

    /** Back keeps no answer; the reminder time in Settings then opens its picker. */
    @Test
    public void backKeepsNoAnswerAndTimeStillOpens() {
        // Dismissing with back must store no answer at all, not even "later".
        startOnXiaomi(true).onBackPressed();
        assertNull(kept());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.time_tilawah_textview).performClick();
        // The reminder time picker must still open after the prompt was dismissed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }
}
