/*
 * Checks the daily reading reminder posted by NotificationTilawahWorker and TilawahTargetService.
 * Settings are written with DreamquranSettings.saveLocal and reading is recorded through
 * ReportFragmentTest.read. Results are checked on the shadow NotificationManager. runWorker builds
 * WorkerParameters by hand with a direct executor, so startWork does its work on the calling
 * thread.
 */
package id.fenvibex.android.dreamquran.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.fragment.ReportFragmentTest;
import id.fenvibex.android.dreamquran.services.TilawahTargetService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTilawahWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    // work-testing (TestListenableWorkerBuilder) is not on the classpath: the parameters WorkManager would pass
    private ListenableWorker.Result runWorker() throws Exception {
        // Runs every task immediately on the caller's thread; it serves as both the background and
        // the task executor.
        Executor direct = Runnable::run;
        // Gives an empty input Data, no tags, run attempt 1 and the default worker factory; the
        // two nulls leave progress and foreground updates unset.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // get() blocks until the worker's Result is set.
        return new NotificationTilawahWorker(app, params).startWork().get();
    }

    /** J12: the daily worker reminds that the target is not reached when today's pages are below it. */
    @Test
    public void workerRemindsBelowTarget() throws Exception {
        DreamquranSettings.saveLocal(app, "tilawah-target-notif", 5);
        ReportFragmentTest.read(0, 2, 10);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        // Looks up the notification posted with id 610 and compares its content text with the
        // not-reached message.
        assertEquals(app.getString(R.string.tilawah_not_reach_target_message),
                shadowOf(shadowOf(nm).getNotification(610)).getContentText().toString());
    }

    /** Target reached, or reminder switched off: no reminder. */
    @Test
    public void noReminderAtTargetOrWhenOff() throws Exception {
        ReportFragmentTest.read(0, 1, 3);
        runWorker();
        // With tilawah-show-notif set to 0, the service must post nothing even though a target of
        // 5 is set afterwards.
        DreamquranSettings.saveLocal(app, "tilawah-show-notif", 0);
        DreamquranSettings.saveLocal(app, "tilawah-target-notif", 5);
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(TilawahTargetService.class).create().handleIntent();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Paid with a profile (set here) on a device with Persian digits: today's cloud reports are found, so the reached target gives no reminder. */
    @Test
    public void paidReachedTargetOnPersianDevice() throws Exception {
        DreamquranSettings.saveLocal(app, "purchased", true);
        DreamquranSettings.saveLocal(app, "default-profile", "g-31");
        ReportFragmentTest.read(0, 5, 10);
        DreamquranSettings.saveLocal(app, "tilawah-target-notif", 5);
        Locale locale = Locale.getDefault();
        // Switches to a Persian locale for the run, so date and number formatting uses that
        // locale's digits.
        Locale.setDefault(new Locale("fa"));
        try {
            runWorker();
            Robolectric.buildIntentService(TilawahTargetService.class).create().handleIntent();
            // Runs whatever was posted to the main looper before the assertion.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally, so later tests in the same process get the default locale and
            // an unpaid settings instance on the dreamquran-settings profile, even if the run
            // throws.
            Locale.setDefault(locale);
            DreamquranSettings settings = DreamquranSettings.getInstance();
            settings.purchased = false;
            settings.selectedProfile = "dreamquran-settings";
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
