/*
 * Tests the daily reading reminder in two ways. SettingsActivity stores the reminder settings and
 * enqueues NotificationTilawahWorker with a delay up to the chosen time, and DreamquranActivity
 * sets an alarm that starts TilawahTargetService. The WorkManager delegate, the purchase flag and
 * the default time zone are changed during the tests and restored after each one.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;


import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.services.TilawahTargetService;

@RunWith(RobolectricTestRunner.class)
public class ReadingReminderTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved before any test changes it, so that reset can restore the default time zone that
     * dailyAlarmRunsService replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void reset() {
        DreamquranSettings.getInstance().purchased = false;
        WorkManagerImpl.setDelegate(null);
        TimeZone.setDefault(zone);
    }

    /** J12: paid, the reminder switch, daily target and time are kept; the time schedules the worker daily, a passed time from tomorrow. */
    @Test
    public void paidSettingsScheduleReminder() throws Exception {
        // what androidx.startup's WorkManagerInitializer does on a device, with an in-memory database
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor()).build();
        // setDelegate makes WorkManager.getInstance return this instance; the synchronous executor
        // finishes enqueueing before the assertions read the work.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // The reminder settings are for paid users, so the purchase flag is set first.
        DreamquranSettings.saveLocal(app, "purchased", true);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This click is what changes the stored "tilawah-show-notif" to the 0 checked below.
        a.findViewById(R.id.notif_view).performClick();
        ((Spinner) a.findViewById(R.id.target_tilawah_edittext)).setSelection(5);
        // Runs the spinner's selection callback; position 5 must be stored as a target of 10.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.time_tilawah_textview).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // two hours ago: first at that time tomorrow, 22 hours from now
        Calendar now = Calendar.getInstance();
        // For example, at 09:15 this gives 07:15, which has passed today, so the first run is at
        // 07:15 tomorrow, 22 hours away.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 22) % 24;
        int minute = now.get(Calendar.MINUTE);
        picker.updateTime(hour, minute);
        // Confirming the time stores it and schedules the worker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = app.getSharedPreferences("dreamquran-settings", 0);
        assertEquals(0, prefs.getInt("tilawah-show-notif", 1));
        assertEquals(10, prefs.getInt("tilawah-target-notif", 1));
        // The time is stored zero-padded, for example "07:15".
        assertEquals(String.format("%02d:%02d", hour, minute), prefs.getString("tilawah-time-notif", null));
        // WorkManager tags each request with its worker's class name, so the tag finds the
        // reminder work.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(
                "id.fenvibex.android.dreamquran.worker.NotificationTilawahWorker").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        long delay = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).initialDelay;
        // The one-minute delta allows for the clock turning over to the next minute between
        // picking the time and enqueueing.
        assertEquals(22 * 60, TimeUnit.MILLISECONDS.toMinutes(delay), 1);
    }

    /** J12: DreamquranActivity's daily alarm starts TilawahTargetService, which reminds when nothing was read. */
    @Test
    public void dailyAlarmRunsService() {
        // the alarm is set only while 23:59 is still ahead today: a zone whose clock is before noon
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // For example, at 15:00 UTC the GMT-12:00 zone reads 03:00, so 23:59 is still ahead today
        // and the alarm is set.
        TimeZone.setDefault(TimeZone.getTimeZone(utcHour < 12 ? "UTC" : "GMT-12:00"));
        DreamquranSettings.saveLocal(app, "tilawah-time-notif", "23:59");
        Robolectric.buildActivity(DreamquranActivity.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // The alarm's PendingIntent keeps the intent it will fire, which must target
        // TilawahTargetService.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TilawahTargetService.class.getName(), fired.getComponent().getClassName());
        // handleIntent runs the service's work synchronously; no reports were saved in this test,
        // so nothing was read today.
        Robolectric.buildIntentService(TilawahTargetService.class, fired).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The reminder is posted under notification id 610, with the reminder message as its text.
        assertEquals(app.getString(R.string.tilawah_notification_message),
                shadowOf(shadowOf(nm).getNotification(610)).getContentText().toString());
    }
}
