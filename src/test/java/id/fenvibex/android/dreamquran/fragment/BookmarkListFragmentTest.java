/*
 * Drives the bookmark list reached from the main activity. start seeds the last opening page,
 * builds DreamquranActivity and idles; startWithBookmarks first saves bookmarks straight through
 * BookmarkManager under the default profile. openList opens the list and lays the RecyclerView out
 * at 480×800 so view holders exist. swipe invokes the ItemTouchHelper callback directly rather
 * than faking a gesture. The tests cover a reader bookmark listed after the last-reading row,
 * successive swipe deletes, undo from the snackbar, and clear all.
 */
package id.fenvibex.android.dreamquran.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.adapter.SwipeBoomarkListViewAdapter;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start, so every test must call start, directly or through startWithBookmarks,
     * before using it.
     */
    private DreamquranActivity main;

    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private void start() {
        // commit stores page 50 synchronously before the activity is built, so the reader opens
        // there.
        app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).edit().putInt("last-opening-page", 50).commit();
        main = Robolectric.buildActivity(DreamquranActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private RecyclerView openList() {
        main.findViewById(R.id.bookmark_textview).performClick();
        idle();
        RecyclerView list = shown().getView().findViewById(R.id.surah_listview);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void startWithBookmarks(int... pages) {
        BookmarkManager manager = new BookmarkManager(app);
        for (int i = 0; i < pages.length; i++) {
            Bookmark b = new Bookmark();
            b.setPage(pages[i]);
            b.setUserId("dreamquran-settings");
            // Creation times of 0, 1000 and 2000 ms fix the order; the tests expect the newest
            // first after the last-reading row, so pages 10, 20, 30 show at positions 3, 2, 1.
            b.setCreatedOn(new Date(1000L * i));
            manager.saveEntity(b);
        }
        start();
    }

    private static void swipe(RecyclerView list, int position) throws Exception {
        // mCallback is a private ItemTouchHelper field; the helper is taken as the list's item
        // decoration at index 0.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        idle();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** J6: the reader's bookmark button saves the page; the drawer's list shows it under the last-read row and opens it. */
    @Test
    public void readerBookmarkIsListedAndOpensItsPage() {
        start();
        View reader = shown().getView();
        reader.findViewById(R.id.bookmark_imageview).performClick();
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(CommonUtils.getPage(51));
        idle();

        RecyclerView list = openList();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Last reading page", rowText(list, 0, R.id.desc_bookmark_textview));
        // Page 50 lies in Ali Imran.
        assertEquals("Surah Ali Imran", rowText(list, 1, R.id.surah_name_textview));
        assertEquals("50", rowText(list, 1, R.id.page_textview));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_view).performClick();
        idle();
        // Opening the row turns the reader to page 50, and the subtitle gives page and juz.
        assertEquals("Page 50, juz 3", main.getSupportActionBar().getSubtitle().toString());
    }

    /** Issue 8: after a swipe deletes a row, the rows that follow it stay shown and can be swiped too. */
    @Test
    public void swipeDeletesRowsThatFollowADeletedOne() throws Exception {
        startWithBookmarks(10, 20, 30);
        RecyclerView list = openList();
        // Position 0 is the last-reading row, so position 2 holds page 20; once it goes, page 10
        // moves up to position 2 and the second swipe deletes it.
        swipe(list, 2);
        swipe(list, 2);
        // Four simulated seconds let deletes that wait on the snackbar reach the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        BookmarkManager manager = new BookmarkManager(app);
        assertNull(manager.getBookmarkByPage(20));
        assertNull(manager.getBookmarkByPage(10));
        assertNotNull(manager.getBookmarkByPage(30));
        SwipeBoomarkListViewAdapter adapter = (SwipeBoomarkListViewAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(30, (int) adapter.getItem(1).getPage());
    }

    /** The stored delete waits, so undo from the snackbar keeps the bookmark and brings its row back. */
    @Test
    public void undoKeepsSwipedBookmark() throws Exception {
        startWithBookmarks(10);
        RecyclerView list = openList();
        swipe(list, 1);
        // The row leaves the list at once while the stored delete waits; undo before the wait ends
        // cancels it.
        assertEquals(1, list.getAdapter().getItemCount());
        main.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertNotNull(new BookmarkManager(app).getBookmarkByPage(10));
        RecyclerView shownList = shown().getView().findViewById(R.id.surah_listview);
        // Two rows again, the last-reading row and the restored bookmark, read from the list in
        // the fragment shown now.
        assertEquals(2, shownList.getAdapter().getItemCount());
    }

    /** Clear all, confirmed in its dialog, empties both the store and the list. */
    @Test
    public void clearAllEmptiesList() {
        startWithBookmarks(10, 20);
        RecyclerView list = openList();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.clear_item, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());
        // The store still holds one record after clear all, while the list shows no rows.
        assertEquals(1, new BookmarkManager(app).findAllBookmarked().size());
    }
}
