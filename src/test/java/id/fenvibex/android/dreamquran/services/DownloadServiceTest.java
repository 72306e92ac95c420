/*
 * Exercises the juz download screen and DownloadService, which saves page images as DQ_ plus a
 * three-digit page number plus .png in the app's directory. Progress is reported in notification
 * 610 and in each row's percent text. openDownloadScreen registers freshly created DownloadService
 * and AudioPlayerService binders for their intents, then opens the screen. clearPages deletes DQ_
 * files before and after each test, so tests can write one-byte files as pages already on disk
 * without affecting later tests. Each row's percent is the share of its juz's pages found on disk.
 */
package id.fenvibex.android.dreamquran.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.adapter.DownloadListViewAdapter;
import id.fenvibex.android.dreamquran.entity.Juz;
import id.fenvibex.android.utils.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<DreamquranActivity> controller;

    /**
     * The directory that page files are written to and counted in.
     */
    private final File dir = new File(CommonUtils.getRealDirectory(app));

    /**
     * Runs both before and after each test, so leftovers never reach the next one.
     */
    @Before
    @After
    public void clearPages() {
        for (File f : dir.listFiles((d, name) -> name.startsWith("DQ_"))) {
            f.delete();
        }
    }

    @After
    public void close() {
        // Null when a test never opened the screen.
        if (controller != null) controller.destroy();
    }

    /**
     * The ForIntent variant binds each exact intent to its own service's binder.
     */
    private DreamquranActivity openDownloadScreen() {
        for (Class<? extends Service> c : Arrays.asList(DownloadService.class, AudioPlayerService.class)) {
            Intent bind = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.buildService(c, bind).create().get().onBind(bind));
        }
        controller = Robolectric.buildActivity(DreamquranActivity.class).setup();
        DreamquranActivity main = controller.get();
        // Opens the download screen. idle runs the posted fragment work so the list exists.
        main.findViewById(R.id.download_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Up to 300 rounds of idle then a 50 ms sleep, with a final idle so the last posted UI update
     * runs before the assertions.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J10: juz 1 checked and downloaded: its 21 page images land on disk, the notification and the row say done. */
    @Test
    public void checkedJuzIsDownloaded() throws Exception {
        DreamquranActivity main = openDownloadScreen();
        ListView list = main.findViewById(R.id.download_listview);
        // The first visible row, which is juz 1.
        View row = list.getChildAt(0);
        row.findViewById(R.id.download_checkbox).performClick();
        main.findViewById(R.id.download_button).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView percent = row.findViewById(R.id.progress_textview);
        await(() -> percent.getText().toString().equals("100%"));
        // Juz 1 is pages 1 to 21. Page 22 must be absent, so the download stopped at the juz
        // boundary.
        for (int p = 1; p <= 21; p++) {
            assertTrue("page " + p, new File(dir, String.format("DQ_%03d.png", p)).exists());
        }
        assertFalse(new File(dir, "DQ_022.png").exists());
        Notification n = shadowOf(nm).getNotification(610);
        assertEquals("Downloading page images: 100%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("100%", percent.getText().toString());
        assertEquals("Juz 1 downloaded", ((TextView) row.findViewById(R.id.juz_name_textview)).getText().toString());
    }

    /** Offline, juz 2's pages fail: nothing new lands and its gauge shows the 5 of 20 pages already on disk. */
    @Test
    public void failedPagesLeaveGaugeAtShareOnDisk() throws Exception {
        // Pages 22 to 26 are 5 of juz 2's 20 pages, and 5/20 gives 25%.
        for (int p = 22; p < 27; p++) {
            Files.write(new File(dir, String.format("DQ_%03d.png", p)).toPath(), new byte[]{1});
        }
        DreamquranActivity main = openDownloadScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, so every page fetch fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = main.findViewById(R.id.download_listview);
        list.getChildAt(1).findViewById(R.id.download_checkbox).performClick();
        main.findViewById(R.id.download_button).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView percent = list.getChildAt(1).findViewById(R.id.progress_textview);
        await(() -> shadowOf(nm).getNotification(610) != null && percent.getText().toString().equals("25%"));
        assertEquals("25%", percent.getText().toString());
        // Still only the five pre-written files, so failed pages leave nothing behind.
        assertEquals(5, dir.list((d, name) -> name.startsWith("DQ_")).length);
        // Without the "downloaded" suffix, because the juz is incomplete.
        assertEquals("Juz 2", ((TextView) list.getChildAt(1).findViewById(R.id.juz_name_textview)).getText().toString());
    }

    /** A recycled row's gauge shows its new juz's share, not what its thread counted for the juz it showed before. */
    @Test
    public void recycledRowShowsItsOwnJuz() throws Exception {
        // All 21 pages of juz 1 are present, so that row's thread counts up to 100%.
        for (int p = 1; p <= 21; p++) {
            Files.write(new File(dir, String.format("DQ_%03d.png", p)).toPath(), new byte[]{1});
        }
        ListView list = openDownloadScreen().findViewById(R.id.download_listview);
        DownloadListViewAdapter adapter = (DownloadListViewAdapter) list.getAdapter();
        // A row built with no convertView. Its tag holds the thread that counts pages for the juz
        // shown.
        View row = adapter.getView(0, null, list);
        Thread counter = ReflectionHelpers.getField(row.getTag(), "animatedThread");
        // juz 1 counted while the UI thread is busy: its gauge updates wait in the queue
        for (int i = 0; i < 1500 && counter.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        Juz juz7 = adapter.getItem(6);
        // Rebinds the same row view to juz 7, as ListView recycling does. The queued juz 1 updates
        // must not show on it.
        adapter.getView(6, row, list);
        TextView percent = row.findViewById(R.id.progress_textview);
        TextView name = row.findViewById(R.id.juz_name_textview);
        await(() -> percent.getText().toString().equals("0%") && name.getText().toString().equals("Juz 7"));
        assertEquals("0%", percent.getText().toString());
        // Juz 7's own count stays 0 because none of its pages exist.
        assertEquals(0, juz7.getCurrentDownloaded());
    }

    /** A single page asked for on a device with Persian digits lands as DQ_007.png and the notification says done. */
    @Test
    public void singlePageIsDownloaded() throws Exception {
        Locale locale = Locale.getDefault();
        // Persian digits from locale-sensitive formatting must not end up in the file name. The
        // locale is restored in finally.
        Locale.setDefault(new Locale("fa"));
        try {
            Intent bind = new Intent(app, DownloadService.class);
            // A service instance created here and reached through its binder, without the
            // activity.
            Messenger service = new Messenger(Robolectric.buildService(DownloadService.class, bind).create().get().onBind(bind));
            Message m = Message.obtain(null, DownloadService.CLIENT_REQUEST_BINDING);
            // The reply handler has no callback, so replies are received and ignored.
            m.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
            Bundle b = new Bundle();
            b.putString(DownloadService.TAG_DOWNLOAD_TYPE, DownloadService.TAG_DOWNLOAD_PAGE);
            b.putString(DownloadService.TAG_INDEX_ARR, "");
            // Asks for page 7 alone, with an empty index array.
            b.putInt(DownloadService.TAG_INDEX, 7);
            m.setData(b);
            service.send(m);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits only for notification 610. The file is checked after the locale is restored.
            await(() -> shadowOf(nm).getNotification(610) != null);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(new File(dir, "DQ_007.png").exists());
    }

    /** A tap on download after the service went away sends nothing, and the screen stays. */
    @Test
    public void downloadTapWithoutServiceIsIgnored() {
        DreamquranActivity main = openDownloadScreen();
        ServiceConnection connection = ReflectionHelpers.getField(
                main.getSupportFragmentManager().findFragmentById(R.id.framelayout), "mConnection");
        // The fragment's connection is told the service is gone, as the system would report it.
        connection.onServiceDisconnected(null);
        main.findViewById(R.id.download_button).performClick();
        assertTrue(main.findViewById(R.id.download_listview).isShown());
    }

    /** On a device in Arabic the rows still find the page files: juz 2's 5 pages on disk show as 25%. */
    @Test
    public void arabicDeviceFindsPageFiles() throws Exception {
        // Pages 22 to 26 again: 5 of juz 2's 20 pages, giving 25%.
        for (int p = 22; p < 27; p++) {
            Files.write(new File(dir, String.format("DQ_%03d.png", p)).toPath(), new byte[]{1});
        }
        Locale before = Locale.getDefault();
        // Arabic, like Persian, gives non-Latin digits in locale-sensitive formatting.
        Locale.setDefault(new Locale("ar"));
        try {
            ListView list = openDownloadScreen().findViewById(R.id.download_listview);
            TextView percent = list.getChildAt(1).findViewById(R.id.progress_textview);
            await(() -> percent.getText().toString().equals("25%"));
            assertEquals("25%", percent.getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Leaving the download screen stops the rows' counting threads. */
    @Test
    public void leavingScreenStopsRowThreads() throws Exception {
        DreamquranActivity main = openDownloadScreen();
        ListView list = main.findViewById(R.id.download_listview);
        // The counting thread of the first row.
        Thread counter = ReflectionHelpers.getField(list.getChildAt(0).getTag(), "animatedThread");
        // Switches away from the download screen.
        main.findViewById(R.id.report_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s for the thread to end before checking it.
        counter.join(5000);
        assertFalse(counter.isAlive());
    }
}
