/*
 * Robolectric tests of the page reader's long-press popup, the saved page image, the blurred bars
 * and moved presses. Each test starts from AppState.reset(), stores a start page in the settings,
 * builds the main activity, then finds the page fragment and its image through the static helpers
 * of QuranReaderFragmentTest. A press is a down, a move by dx, 700 ms of looper time and an up.
 * popupAfterPress then waits until the newest AlertDialog is showing with its translation filled
 * in. The share step needs MediaStoreStandIn registered first.
 */
package id.fenvibex.android.dreamquran.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Locale;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.manager.AudioManager;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.utils.CommonUtils;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "id.fenvibex.android.dreamquran.fragment")
public class PageQuranFragmentTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    /**
     * The Robolectric application; the tests read its preferences, its bookmarks and its record of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the reader at a page (page 50: surah 3, ayahs 1 to 9 in nine equal bands) and waits for its image. */
    private ImageView openPage(int number) throws Exception {
        // commit() stores the page synchronously, so it is in place before the activity below is
        // built and decides where to open.
        app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).edit().putInt("last-opening-page", number).commit();
        DreamquranActivity main = Robolectric.buildActivity(DreamquranActivity.class).setup().get();
        // Drains queued main-thread work so the reader and its page fragments exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        QuranReaderFragment reader = (QuranReaderFragment) main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
        PageQuranFragment page = QuranReaderFragmentTest.pageAt(reader, number);
        // The image arrives off the main thread, so this polls, for up to about 10 s, until the
        // page's ImageView has a drawable.
        QuranReaderFragmentTest.waitFor(() -> QuranReaderFragmentTest.pageImage(page).getDrawable() != null);
        return QuranReaderFragmentTest.pageImage(page);
    }

    /** Presses at (x, y) of the view for 700 ms, moving by dx on the way. */
    private static void press(ImageView view, float x, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        // All three events share one down time, so the view sees them as one gesture; with dx 0
        // the move leaves the finger where it went down.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        // 700 ms of looper time pass between down and up, so a delayed long-press check posted on
        // the down gets to run before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static AlertDialog popupAfterPress(ImageView view, float yFraction) throws Exception {
        // Presses the horizontal centre at yFraction of the height. On page 50 the nine ayahs fill
        // equal ninths, so 0.28 lands in the third band (0.222 to 0.333), ayah 3, and 0.5 in the
        // fifth (0.444 to 0.556), ayah 5.
        press(view, view.getWidth() / 2f, view.getHeight() * yFraction, 0);
        // The dialog can be showing before its translation is in, so the wait also needs non-empty
        // text in translate_tv.
        QuranReaderFragmentTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.translate_tv)).length() > 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** J5: a long press on the third ayah opens its popup; bookmark, share and play act on that ayah. */
    @Test
    public void longPressOnAyahOpensPopup() throws Exception {
        ImageView page = openPage(50);
        AlertDialog popup = popupAfterPress(page, 0.28f);
        assertEquals("Surah Ali Imran, ayah 3", shadowOf(popup).getMessage().toString());
        TextView translation = popup.findViewById(R.id.translate_tv);
        assertTrue(translation.getText().toString().startsWith("He has sent down upon you, [O Muhammad], the Book in truth"));
        ImageView ayahImage = popup.findViewById(R.id.ayah_iv);
        // The popup's ayah image is a crop of the page; one ninth of the page height lies between
        // the twelfth and the sixth checked here.
        int ayahHeight = ((BitmapDrawable) ayahImage.getDrawable()).getBitmap().getHeight();
        int pageHeight = ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight();
        assertTrue(ayahHeight > pageHeight / 12 && ayahHeight < pageHeight / 6);

        popup.findViewById(R.id.ic_bookmark).performClick();
        // Idling lets the bookmark save run before it is read back: surah 3, ayah 3, stored
        // against page 50.
        shadowOf(Looper.getMainLooper()).idle();
        Bookmark bookmark = new BookmarkManager(app).getBookmarkByPage(50);
        assertEquals(Integer.valueOf(3), bookmark.getAyah());
        assertEquals(Integer.valueOf(3), bookmark.getSurah());

        // Registers MediaStoreStandIn under the MediaStore authority, so media store calls made
        // while sharing reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        popup = popupAfterPress(page, 0.28f);
        popup.findViewById(R.id.ic_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; that inner intent carries the
        // translation text and an image stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("He has sent down upon you"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(!popup.isShowing());

        // Every media source is reported with a 500 ms duration and no preparation delay, so
        // playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        popupAfterPress(page, 0.28f).findViewById(R.id.ic_play).performClick();
        File dir = new File(CommonUtils.getRealDirectory(app));
        // The wait ends when exactly one file in the app directory ends with _003003.mp3, matching
        // surah 3, ayah 3.
        QuranReaderFragmentTest.waitFor(() -> dir.list((d, name) -> name.endsWith("_003003.mp3")).length == 1);
        // Stops the shared AudioManager instance so playback does not run on into later tests.
        AudioManager.getInstance(app).stop();
    }

    /** The popup names the pressed ayah's surah: 5:1, in the middle third of page 106, not An Nisa the page starts with. */
    @Test
    public void popupNamesSurahOfPressedAyah() throws Exception {
        ImageView page = openPage(106);
        assertEquals("Surah Al Maidah, ayah 1", shadowOf(popupAfterPress(page, 0.5f)).getMessage().toString());
    }

    /** The system's media store, keeping one image in a file. */
    public static class MediaStoreStandIn extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Inserts return the given uri with 1 appended, and update and delete report one row, so
         * callers see each write succeed.
         */
        public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        public int delete(Uri uri, String where, String[] args) { return 1; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the same file, media, in the cache directory, with the mode string
            // turned into flags by parseMode, so the last image written is the one kept.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media"), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** A bookmark set from the popup moves to the next ayah bookmarked on its page; removed, it can be set again. */
    @Test
    public void popupBookmarkMovesAndIsSetAgain() throws Exception {
        ImageView page = openPage(50);
        BookmarkManager bookmarks = new BookmarkManager(app);
        // Presses ayah 3, then ayah 5 twice: the second press moves the page's bookmark from ayah
        // 3 to ayah 5 and the third removes it, as the null check below confirms.
        for (float ayah : new float[]{0.28f, 0.5f, 0.5f}) {
            popupAfterPress(page, ayah).findViewById(R.id.ic_bookmark).performClick();
            // Idling after each click lets the bookmark change finish before the next popup opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(bookmarks.getBookmarkByPage(50));
        // Pressing ayah 5 once more sets the removed bookmark again.
        popupAfterPress(page, 0.5f).findViewById(R.id.ic_bookmark).performClick();
        assertEquals(Integer.valueOf(5), bookmarks.getBookmarkByPage(50).getAyah());
        assertEquals(2, bookmarks.findAllBookmarked().size());
    }

    /** The page image keeps its Latin-digit name, DQ_050.png, where the device writes other digits. */
    @Test
    public void pageImageNameHasLatinDigits() throws Exception {
        File image = new File(CommonUtils.getRealDirectory(app), "DQ_050.png");
        image.delete();
        Locale locale = Locale.getDefault();
        // Under Arabic (Egypt), locale-sensitive number formatting writes Arabic-Indic digits; the
        // finally block restores the old locale even if opening fails.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            openPage(50);
        } finally {
            Locale.setDefault(locale);
        }
        // The file deleted above must exist again under its Latin-digit name.
        assertTrue(image.exists());
    }

    /** The window is captured for the blurred bars once, not again on each layout. */
    @Test
    public void blurredBarsAreTakenOnce() throws Exception {
        ImageView image = openPage(50);
        PageQuranFragment page = FragmentManager.findFragment(image);
        // Registers the page's global layout listener by hand so both dispatches below reach it.
        page.addObserver();
        image.getViewTreeObserver().dispatchOnGlobalLayout();
        Bitmap bar = page.getBlurImage();
        assertNotNull(bar);
        image.getViewTreeObserver().dispatchOnGlobalLayout();
        // assertSame holds only if the second layout kept the first bitmap rather than capturing a
        // new one.
        assertSame(bar, page.getBlurImage());
    }

    /** A press that moves on the page is a scroll, not a long press: no popup. */
    @Test
    public void movedPressOpensNoPopup() throws Exception {
        ImageView page = openPage(50);
        // dx 10 moves the press 10 pixels before the 700 ms hold.
        press(page, page.getWidth() / 2f, page.getHeight() / 2f, 10);
        // Half a second of real time, then an idle, gives any work that would open a popup time to
        // post it before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
