/*
 * Checks the surah-list player: a long press on a surah row, the bottom player bar,
 * AudioPlayerService's notification and its buttons. start registers a real service binder for the
 * service intent, so the activity's bindService reaches it. It also makes every sound 60 s long,
 * so an ayah stays playing while the test looks. stop halts playback, destroys the activity and
 * clears static fields of AudioManager and AudioPlayerService by reflection, because static state
 * outlives each test's activity. notification renders the posted RemoteViews into one string that
 * tests compare.
 */
package id.fenvibex.android.dreamquran.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.manager.AudioManager;
import id.fenvibex.android.dreamquran.manager.AudioManagerTest;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can recreate the activity and stop can destroy it.
     */
    private ActivityController<DreamquranActivity> controller;
    /**
     * The bottom player bar, looked up once the activity is set up.
     */
    private View player;

    @Before
    public void start() {
        // 60 000 ms per sound, so playback does not move past an ayah during a test unless the
        // test shortens it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent bind = new Intent(app, AudioPlayerService.class);
        // The service is created once here, and its binder is returned to any bindService call for
        // this component.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(AudioPlayerService.class, bind).create().get().onBind(bind));
        controller = Robolectric.buildActivity(DreamquranActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        player = controller.get().findViewById(R.id.bottomLayout);
    }

    @After
    public void stop() throws Exception {
        // Playback is stopped and the looper drained before the activity is destroyed. After that,
        // the static singleton, page, surah and client list are reset for the next test.
        AudioManager.getInstance(app).stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        set(AudioManager.class, "INSTANCE", null);
        set(AudioPlayerService.class, "currentPage", 0);
        set(AudioPlayerService.class, "currentSurah", 0);
        set(AudioPlayerService.class, "mClients", new CopyOnWriteArrayList<>());
    }

    /**
     * Writes a static field by reflection. The null receiver means it only works for static
     * fields.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Waits up to 1500 rounds of 10 ms sleep. It uses idle rather than idleFor, so only work
     * already due runs and the looper clock is not moved forward.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns "" when nothing is posted. Otherwise the first notification's content view is
     * inflated and read as surah and ayah text run together, then the translation, then whether
     * the play/pause button is visible, then the progress text. An empty progress gives a trailing
     * "|".
     */
    private String notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (shadowOf(nm).getAllNotifications().isEmpty()) return "";
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        View v = n.contentView.apply(app, new FrameLayout(app));
        return text(v, R.id.surah_textview) + text(v, R.id.ayah_textview) + "|" + text(v, R.id.terjemah_textview)
                + "|" + (v.findViewById(R.id.play_pause_imageview).getVisibility() == View.VISIBLE) + "|" + text(v, R.id.progress_textview);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView creates row views only during layout, so the list is scrolled, measured and
     * laid out at 480x4000 before the row is found. A long press on the row then shows the player,
     * and the play tap starts it.
     */
    private void play(int row) throws InterruptedException {
        RecyclerView list = controller.get().findViewById(R.id.surah_listview);
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.getLayoutManager().findViewByPosition(row).findViewById(R.id.content_view).performLongClick();
        player.findViewById(R.id.play_imageview).performClick();
    }

    /** The notification button's broadcast for a status, once a notification has offered it. */
    private PendingIntent notificationTap(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(app, AudioPlayerService.AudioPlayerBroadcastReceiver.class)
                .setAction(action), PendingIntent.FLAG_NO_CREATE);
    }

    private void tapNotification(String action) throws PendingIntent.CanceledException {
        notificationTap(action).send();
    }

    /**
     * The resource the play button's current drawable came from. In these tests ic_pause goes with
     * PLAYING and ic_play with PAUSE.
     */
    private int icon() {
        return shadowOf(((ImageView) player.findViewById(R.id.play_imageview)).getDrawable()).getCreatedFromResId();
    }

    /** J9: a long press on a surah shows the player; play; notification with surah, ayah, translation; pause and resume. */
    @Test
    public void longPressPlaysSurahWithNotification() throws Exception {
        play(1);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Mishary Rashid Alafasy", text(player, R.id.reciter_textview));
        // The notification text and the button icon are awaited together before either is
        // asserted.
        await(() -> notification().startsWith("Surah Al Fatihah Ayah 1|In the name of Allah") && icon() == R.drawable.ic_pause);
        assertEquals("Surah Al Fatihah Ayah 1|In the name of Allah, the Entirely Merciful, the Especially Merciful|true|", notification());
        assertEquals("Surah Al Fatihah, ayah 1", text(player, R.id.surah_name_textview));
        // The "audio-play" broadcast sent while playing must leave the status at PAUSE.
        tapNotification("audio-play");
        await(() -> icon() == R.drawable.ic_play && AudioManager.getInstance(app).getStatus() == AudioManager.StatusInfo.PAUSE);
        assertEquals(R.drawable.ic_play, icon());
        assertEquals(AudioManager.StatusInfo.PAUSE, AudioManager.getInstance(app).getStatus());
        player.findViewById(R.id.play_imageview).performClick();
        await(() -> icon() == R.drawable.ic_pause && AudioManager.getInstance(app).getStatus() == AudioManager.StatusInfo.PLAYING);
        assertEquals(AudioManager.StatusInfo.PLAYING, AudioManager.getInstance(app).getStatus());
    }

    /** J9: a tap on the notification while it shows the download is ignored; pause still works after it. */
    @Test
    public void downloadingTapIsIgnored() throws Exception {
        play(1);
        // The wait also needs the downloading action to exist, so that the tap below has a
        // PendingIntent to send.
        await(() -> notification().startsWith("Surah Al Fatihah Ayah 1|In the name") && notificationTap("audio-downloading") != null);
        // This tap must not change the status. The later pause shows that playback state was still
        // consistent.
        tapNotification("audio-downloading");
        await(() -> notificationTap("audio-play") != null && icon() == R.drawable.ic_pause);
        tapNotification("audio-play");
        await(() -> icon() == R.drawable.ic_play && AudioManager.getInstance(app).getStatus() == AudioManager.StatusInfo.PAUSE);
        assertEquals(AudioManager.StatusInfo.PAUSE, AudioManager.getInstance(app).getStatus());
        assertTrue(notification().startsWith("Surah Al Fatihah Ayah "));
    }

    /** J9: after the index is recreated (rotation), the notification still pauses the recitation. */
    @Test
    public void notificationWorksAfterIndexRecreated() throws Exception {
        play(1);
        await(() -> notification().startsWith("Surah Al Fatihah Ayah 1|In the name") && notificationTap("audio-play") != null);
        // recreate destroys and rebuilds the activity. The notification's intent targets the
        // service's broadcast receiver, so it must still pause playback.
        controller.recreate();
        tapNotification("audio-play");
        await(() -> AudioManager.getInstance(app).getStatus() == AudioManager.StatusInfo.PAUSE);
        assertEquals(AudioManager.StatusInfo.PAUSE, AudioManager.getInstance(app).getStatus());
    }

    /** J9: playback of the last surah ends after its last ayah; play then starts it again. */
    @Test
    public void endOfQuranStops() throws Exception {
        // 100 ms sounds let whole surahs play through quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        play(164);
        // until the last ayah has ended: the service has moved past surah 114 and the playlist is back at its start
        Field surah = AudioPlayerService.class.getDeclaredField("currentSurah");
        Field index = AudioManager.class.getDeclaredField("currentPlayIndex");
        surah.setAccessible(true);
        index.setAccessible(true);
        // A manual loop with idleFor, because await never advances the clock. It ends once
        // currentSurah is past 114 and the playlist index is back at 0.
        for (int i = 0; i < 1500 && (surah.getInt(null) <= 114 || index.getInt(AudioManager.getInstance(app)) != 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the end, the notification still shows the last ayah and the button stays visible.
        assertEquals("Surah An Nas Ayah 6|From among the jinn and mankind|true|", notification());
        player.findViewById(R.id.play_imageview).performClick();
        // Tapping play after the end restarts the last surah at ayah 1.
        await(() -> notification().startsWith("Surah An Nas Ayah 1|"));
        assertTrue(notification().startsWith("Surah An Nas Ayah 1|"));
    }

    /** J9: when a surah ends and the next starts on the same page, the recitation goes on into it without a pause. */
    @Test
    public void nextSurahOnSamePageFollows() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<String> sent = new ArrayList<>();
        // Adds an extra client to the service's static client list. Each message the service sends
        // to it records its "type" string.
        List<Messenger> clients = ReflectionHelpers.getStaticField(AudioPlayerService.class, "mClients");
        clients.add(new Messenger(new Handler(Looper.getMainLooper(), m -> sent.add(m.getData().getString("type")))));
        play(162);
        // until the last ayah of surah 114 has ended, or a pause is sent
        BooleanSupplier ended = () -> ReflectionHelpers.<Integer>getStaticField(AudioPlayerService.class, "currentSurah") > 114;
        // Uses the other test's runUntil, which advances the clock in 50 ms steps.
        AudioManagerTest.runUntil(() -> sent.contains("audio-pause") || ended.getAsBoolean());
        // No pause message may be sent across a surah boundary on the same page.
        assertFalse(sent.contains("audio-pause"));
        assertTrue(ended.getAsBoolean());
    }

    /** A play tap after the audio service went away sends nothing, and the player stays shown. */
    @Test
    public void playTapWithoutServiceIsIgnored() throws Exception {
        // The connection held by the fragment in framelayout. Calling onServiceDisconnected
        // directly makes the fragment behave as if the service had gone.
        ServiceConnection connection = ReflectionHelpers.getField(
                controller.get().getSupportFragmentManager().findFragmentById(R.id.framelayout), "mConnection");
        connection.onServiceDisconnected(null);
        play(2);
        // The play tap must not throw, and the player bar remains on screen.
        assertTrue(player.isShown());
    }
}
