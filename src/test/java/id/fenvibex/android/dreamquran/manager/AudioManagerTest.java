/*
 * Drives the Quran reader's recitation under Robolectric and checks what is heard by matching each
 * byte stream given to the shadow media player against the cached .mp3 files. hear installs a
 * media-info provider and a file-descriptor transform that together append the ayah part of the
 * matched file name to played. openReader, play and runUntil steer the activity and the main
 * looper. Tests then compare played, the pager's page and the page drawing. The shared app state
 * is reset before and after every test.
 */
package id.fenvibex.android.dreamquran.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.fragment.PageQuranFragment;
import id.fenvibex.android.dreamquran.fragment.QuranReaderFragment;
import id.fenvibex.android.manager.FileCache2Manager;

/** J8: recitation in the reader. What is heard is the ayah number of the sound the player is given (a tone per ayah). */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    /**
     * Same application object whose cache directory hear scans to identify each sound.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ayah numbers in the order heard, as three-digit strings. hear drops an entry equal to the
     * one just before it, and tests may clear the list between steps.
     */
    private final List<String> played = new ArrayList<>();
    private DreamquranActivity activity;
    private Fragment reader;
    private ViewPager pager;

    @Before
    public void player() throws Exception {
        AppState.reset();
        hear(app, played);
    }

    /** The shadow player prepares and completes each sound; the ayah heard (from the cached file) goes to played. */
    public static void hear(Application app, List<String> played) {
        // Every data source reports a 300 ms sound with no preparation delay, so each ayah
        // finishes after a short stretch of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Called when the player is given a file descriptor. It reads every byte from it and looks
        // for the cached .mp3 with identical content, so the sound is identified by its bytes
        // rather than by the path that was opened. The returned name becomes the data source key.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                byte[] sound = new FileInputStream(fd).readAllBytes();
                for (File f : new File(id.fenvibex.android.utils.CommonUtils.getRealDirectory(app)).listFiles()) {
                    if (f.getName().endsWith(".mp3") && Arrays.equals(sound, Files.readAllBytes(f.toPath()))) {
                        // Characters 5 to 7 of the name. For "1_001003.mp3" this gives "003".
                        String ayah = f.getName().substring(5, 8);
                        // When the same file reaches the player twice in a row, it is counted as
                        // one hearing. This also means a genuine back-to-back repeat of one ayah
                        // would show only once.
                        if (played.isEmpty() || !played.get(played.size() - 1).equals(ayah)) played.add(ayah);
                        return f.getName();
                    }
                }
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so read failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            // A sound that matches no cached file adds nothing to played.
            return "?";
        });
    }

    @After
    public void after() throws Exception {
        AppState.reset();
    }

    /**
     * Stores the page to open on before the activity is built, so the reader starts on that page.
     * Fields activity, reader and pager are only set after this call.
     */
    private void openReader(int page) {
        app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).edit().putInt("last-opening-page", page).commit();
        activity = Robolectric.buildActivity(DreamquranActivity.class).setup().get();
        // Runs the posted main-thread work so the reader fragment and its pager exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        reader = activity.getSupportFragmentManager().findFragmentByTag("QuranReaderFragment");
        pager = reader.getView().findViewById(R.id.pager);
    }

    /**
     * Taps the reader's play control after onShowNavBar has been called on the reader.
     */
    private void play() {
        ((QuranReaderFragment) reader).onShowNavBar();
        reader.getView().findViewById(R.id.play_imageview).performClick();
    }

    /**
     * Polls up to 1000 times. Each round sleeps 10 ms of real time, letting background threads
     * progress, and advances the main looper clock by 50 ms, so delayed work and player
     * completions run. On timeout it returns silently and the caller's assertions report the
     * failure.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int t = 0; t < 1000 && !done.getAsBoolean(); t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * ViewPager's fragment adapters mark only the current item's fragment as menu-visible. Returns
     * null when no child fragment is marked.
     */
    private PageQuranFragment shownPage() {
        for (Fragment f : reader.getChildFragmentManager().getFragments()) {
            if (f.isMenuVisible()) return (PageQuranFragment) f;
        }
        return null;
    }

    private String lastDrawn() {
        ImageView image = shownPage().getView().findViewById(R.id.quran_imageview);
        // Robolectric's shadow bitmap keeps a text description of the drawing done on it, one
        // operation per line. The part after the last newline is the most recent draw.
        String drawn = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
        return drawn.substring(drawn.lastIndexOf('\n') + 1);
    }

    /** J8: play recites the page's ayahs in order, then the next page follows; the ayah heard is highlighted (drawn last). */
    @Test
    public void pagePlaysInOrderThenNextPage() throws Exception {
        openReader(1);
        play();
        // The expected list is the seven ayahs of page 1 followed by "001" and "002". The second
        // "001" is where the reader moved on to page 2.
        runUntil(() -> played.size() >= 9);
        assertEquals(Arrays.asList("001", "002", "003", "004", "005", "006", "007", "001", "002"), played.subList(0, 9));
        assertEquals(2, CommonUtils.getPage(pager.getCurrentItem()));
        // The highlight of the ayah being heard is drawn as a Path, so the last drawing line
        // starts with "Path".
        runUntil(() -> lastDrawn().startsWith("Path"));
        assertTrue(lastDrawn().startsWith("Path"));
    }

    /** Issue 8: a page change stops the recitation; play on the new page starts at its first ayah. */
    @Test
    public void playAfterPageChangeStartsAtFirstAyah() throws Exception {
        openReader(1);
        play();
        runUntil(() -> played.size() >= 3);
        // The list is cleared after the page change, so only sounds from the second play are
        // compared.
        pager.setCurrentItem(CommonUtils.getPage(2));
        played.clear();
        play();
        runUntil(() -> played.size() >= 2);
        assertEquals(Arrays.asList("001", "002"), played.subList(0, 2));
    }

    /** The reciter menu's choice is kept and the next recitation comes from that reciter. */
    @Test
    public void chosenReciterIsSavedAndHeard() throws Exception {
        openReader(1);
        shadowOf(activity).clickMenuItem(R.id.reciter_sudais);
        assertEquals(1, app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).getInt("recitation", -1));
        play();
        runUntil(() -> played.size() >= 1);
        List<String> files = Arrays.asList(new File(id.fenvibex.android.utils.CommonUtils.getRealDirectory(app)).list());
        assertTrue(files.contains("1_001001.mp3") && !files.contains("5_001001.mp3"));
    }

    /** The popup's play recites that ayah alone. */
    @Test
    public void popupPlaysOneAyah() throws Exception {
        openReader(1);
        PageQuranFragment page = shownPage();
        ImageView image = page.getView().findViewById(R.id.quran_imageview);
        runUntil(() -> image.getDrawable() != null);
        // Opens the ayah popup. The popup's play must then be heard as "003" alone.
        page.onLongClickAction(1, 1, 3, new PointF(), new PointF(), image.getHeight());
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ic_play).performClick();
        runUntil(() -> AudioManager.getInstance(app).getStatus() == AudioManager.StatusInfo.PLAYING);
        // Three more seconds of looper time would fit ten 300 ms sounds, so any follow-on ayah
        // would have shown up in played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("003"), played);
        assertEquals(1, CommonUtils.getPage(pager.getCurrentItem()));
    }

    /** After the last page the recitation ends there. */
    @Test
    public void lastPageDoesNotMoveOn() throws Exception {
        // Starting on page 604, the last six entries must be "001" to "006". The count must stay
        // at 15 after three extra seconds, which shows nothing followed the last page.
        openReader(604);
        play();
        runUntil(() -> played.size() >= 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(15, played.size());
        assertEquals(Arrays.asList("001", "002", "003", "004", "005", "006"), played.subList(9, 15));
        assertEquals(604, CommonUtils.getPage(pager.getCurrentItem()));
    }

    /** A failed audio download tells the user of the connection error, and nothing plays. */
    @Test
    public void failedDownloadWarns() throws Exception {
        openReader(1);
        // With no active network, the audio download fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_connection_error), shadowOf(dialog).getMessage().toString());
        assertTrue(played.isEmpty());
    }

    /** A sound that will not play is fetched again three times at most, then left. */
    @Test
    public void brokenSoundIsRetriedThreeTimes() throws Exception {
        List<String> tries = new ArrayList<>();
        // Replaces hear's transform. Every descriptor is counted and mapped to "broken", so played
        // stays empty.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            tries.add("broken");
            return "broken";
        });
        // The shadow player throws on the "broken" source, so every attempt to play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("broken"), new IOException("corrupt"));
        openReader(1);
        play();
        // The file cache's in-flight map is read by reflection. The wait also needs it empty, so a
        // late fourth fetch cannot be missed. Four tries means the first attempt plus three
        // retries.
        Map<?, ?> loading = ReflectionHelpers.getField(FileCache2Manager.getInstance(app), "loading");
        runUntil(() -> tries.size() >= 4 && loading.isEmpty());
        assertEquals(4, tries.size());
    }

    /** On a device with Persian digits the recitation files are still named and fetched with Latin digits. */
    @Test
    public void persianDigitsDeviceRecites() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale-sensitive number formatting follows the default locale, which for Persian gives
        // non-Latin digits. The locale is restored in finally so later tests are unaffected.
        Locale.setDefault(new Locale("fa"));
        try {
            openReader(1);
            play();
            runUntil(() -> played.size() >= 2);
        } finally {
            Locale.setDefault(locale);
        }
        // Checked after the locale is restored. The entries come from file names, so they must
        // still be Latin digits.
        assertEquals(Arrays.asList("001", "002"), played.subList(0, 2));
    }
}
