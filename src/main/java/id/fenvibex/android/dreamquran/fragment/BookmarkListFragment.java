/*
 * Shows the user's bookmarks in a swipeable list and opens the Quran reader at a chosen bookmark.
 * Bookmarks come from the selected profile's bookmarks node in Firebase Realtime Database when
 * settings say purchased and the profile is not "dreamquran-settings", and otherwise from the
 * local BookmarkManager. onAttach must run before onCreateView, which builds the list, wires
 * swipe-to-delete and hides or shows the floating button while scrolling. A swiped bookmark is
 * deleted after a delay that the snackbar's undo can cancel. The button and list clicks both go
 * through readQuran, which reuses a single QuranReaderFragment, and the options menu clears all
 * bookmarks after a confirmation.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.adapter.BookmarkSwipeToDeleteCallback;
import id.fenvibex.android.dreamquran.adapter.SwipeBoomarkListViewAdapter;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.log.Logger;

public class BookmarkListFragment extends BaseFragment {

    /**
     * One shared instance returned by getInstance; it outlives each view it creates, so its fields
     * carry over between views.
     */
    private static BookmarkListFragment instance;

    private SwipeBoomarkListViewAdapter listAdapter;
    private RecyclerView surahListView;
    private QuranReaderFragment quranReaderFragment;
    private BookmarkManager bookmarkManager;
    private FirebaseDatabase db;
    private View fab;
    private Animation fabOpen;
    private Animation fabClose;
    private DreamquranSettings settings;

    /**
     * Creates the instance only on the first call, but re-enables its options menu on every call
     * so onCreateOptionsMenu is invoked.
     */
    public static BookmarkListFragment getInstance() {
        if (instance == null) {
            instance = new BookmarkListFragment();
        }
        instance.setHasOptionsMenu(true);
        return instance;
    }

    /**
     * The database handle is taken at construction, before the fragment is attached.
     */
    public BookmarkListFragment() {
        this.db = FirebaseUtil.getDatabaseInstance();
    }

    /**
     * initBookmarks and the clear-all action both need these, so they are created here, before
     * onCreateView runs.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        bookmarkManager = new BookmarkManager(activity);
        settings = DreamquranSettings.getInstance(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs the base setup that finds the toolbar and keeps the container for padding in
        // onResume; its return value is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_list_surah, container, false);
        surahListView = view.findViewById(R.id.surah_listview);
        fab = view.findViewById(R.id.fab);
        fabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readQuran(null);
                }
            });
        }
        // The host must be an AppCompatActivity with a support action bar, or this cast and call
        // fail.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.getSupportActionBar().setSubtitle(R.string.screen_bookmark);

        // This local manager shadows the field, and the swipe callback's delayed deletion uses
        // this local one.
        BookmarkManager bookmarkManager = new BookmarkManager(getActivity());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new BookmarkSwipeToDeleteCallback(getContext()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int viewPosition) {
                // The bookmark is read before it leaves the adapter. Removal from the adapter
                // happens at once so the row disappears, while the stored deletion waits.
                int position = viewHolder.getLayoutPosition();
                Handler handler = new Handler();
                Bookmark bm = listAdapter.getItem(position);
                if (listAdapter != null) {
                    listAdapter.removeBookmark(position);
                    // deletion is delayed so that it can still be undone from the snackbar
                    final int delay = 3000;
                    // Each swipe gets its own Handler, so its pending deletion can be cancelled on
                    // its own. After 3000 ms the entity is deleted through the manager.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            bookmarkManager.deleteEntity(bm);
                        }
                    }, delay);

                    // The snackbar lasts 2000 ms, less than the 3000 ms delay, so undo is offered
                    // only while it is shown and the deletion fires later.
                    Snackbar.make(view,
                                    getString(R.string.bookmark_deleted), 2000)
                            .setAction("UNDO", new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // Cancelling everything on this swipe's handler drops the
                                    // pending deletion. Reloading then brings the row back because
                                    // the stored bookmark was never removed.
                                    handler.removeCallbacksAndMessages(null);
                                    initBookmarks();
                                }
                            }).setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                            .show();
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(surahListView);

        // The adapter is set before the layout manager. For the local source this is synchronous,
        // while the Firebase read fills the list later.
        initBookmarks();

        // Portrait uses one column; landscape uses a two-column grid.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            surahListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        else
            surahListView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The button fades in when scrolling stops and out when the user starts dragging; settling
        // changes nothing.
        surahListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    switch(newState) {
                        case RecyclerView.SCROLL_STATE_IDLE : {
                            //on stop list
                            if(fab != null) {
                                fab.startAnimation(fabOpen);
                            }
                            break;
                        }
                        case RecyclerView.SCROLL_STATE_DRAGGING : {
                            //on scroll list
                            if(fab != null) {
                                fab.startAnimation(fabClose);
                            }
                            break;
                        }
                        case RecyclerView.SCROLL_STATE_SETTLING : {
                            //on settle list
                            break;
                        }
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
            }
                });

        return view;
    }

    /**
     * Rebuilds the adapter from scratch on each call, which is how undo restores a swiped row.
     */
    private void initBookmarks() {
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            // Bookmarks live under the profile's bookmarks child, and keepSynced keeps that
            // location cached and refreshed on the device.
            DatabaseReference reference = db.getReference(settings.selectedProfile).child("bookmarks");
            reference.keepSynced(true);
            // The data is read once, so later remote changes do not reach the list until
            // initBookmarks runs again.
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Key 0 holds a synthetic entry with id 0 that points at the last reading
                    // page. Stored bookmarks follow at keys 1 to n in snapshot order, so two
                    // stored bookmarks give keys 0, 1 and 2.
                    SparseArray<Bookmark> bookmarks = new SparseArray<Bookmark>();
                    Bookmark bookmark = new Bookmark();
                    bookmark.setId(0);
                    // A last page of -1 is shown as page 1; any other value is used as it is.
                    int page = settings.lastReadingPage == -1 ? 1 : settings.lastReadingPage;
                    Logger.log("page=>" + page);
                    bookmark.setPage(page);
                    bookmarks.put(0, bookmark);
                    int i = 1;
                    for (DataSnapshot childDataSnapshot : snapshot.getChildren()) {
                        Bookmark bm = childDataSnapshot.getValue(Bookmark.class);
                        bookmarks.put(i, bm);
                        i++;
                    }
                    // The click handler is attached right after the adapter is set, here and in
                    // the local branch.
                    listAdapter = new SwipeBoomarkListViewAdapter(getActivity(), bookmarks);
                    surahListView.setAdapter(listAdapter);
                    listAdapter.setListener(new SwipeBoomarkListViewAdapter.BookmarkSurahListener() {
                        @Override
                        public void onClick(Bookmark bm) {
                            readQuran(bm);
                        }
                    });
                }

                // A cancelled read leaves the current list and adapter unchanged.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // The local list is used as the manager returns it, with no extra entry added here.
            SparseArray<Bookmark> bookmarks = bookmarkManager.findAllBookmarked();
            listAdapter = new SwipeBoomarkListViewAdapter(getActivity(), bookmarks);
            surahListView.setAdapter(listAdapter);
            listAdapter.setListener(new SwipeBoomarkListViewAdapter.BookmarkSurahListener() {
                @Override
                public void onClick(Bookmark bm) {
                    readQuran(bm);
                }
            });
        }
    }

    /**
     * The floating button calls this with null, which opens the reader at whatever page it already
     * holds. With a bookmark it first moves the reader to that bookmark's page.
     */
    private void readQuran(Bookmark bm) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                R.anim.fragment_slide_out_bottom, R.anim.pop_enter,
                R.anim.pop_exit);
        // The reader is created or fetched once and cached. An existing one under the tag is
        // reused so the manager does not get a second one, and the toolbar is handed over only at
        // that point.
        if (quranReaderFragment == null) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("QuranReaderFragment") == null) {
                quranReaderFragment = QuranReaderFragment.getInstance();
            } else {
                quranReaderFragment = (QuranReaderFragment) getActivity().getSupportFragmentManager().findFragmentByTag("QuranReaderFragment");
            }
            quranReaderFragment.setToolbar(toolbar);
        }
        if (bm != null) {
            quranReaderFragment.setCurrentPage(bm.getPage());
        }
        // Replacing under the same tag keeps the reader findable by the lookup above; commit
        // schedules the change rather than applying it at once.
        ft.replace(R.id.framelayout, quranReaderFragment, "QuranReaderFragment");
        ft.commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.log("onHiddenChanged");
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The clear item asks for confirmation first. OK deletes the whole remote bookmarks node
        // or every local bookmark, by the same condition initBookmarks uses, then empties the
        // adapter.
        inflater.inflate(R.menu.toolbar_menu_bookmark, menu);
        final MenuItem item = menu.findItem(R.id.clear_item);
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.warning_label).setMessage(getString(R.string.warning_delete_all_bookmarks));
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
                                db.getReference(settings.selectedProfile).child("bookmarks").removeValue();
                            } else {
                                bookmarkManager.deleteAll();
                            }
                            listAdapter.clearBookmarks();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    // Returning false leaves the click unconsumed, so normal options-item handling
                    // still follows.
                    return false;
                }
            });
        }
		super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Logs a "Bookmarks List" screen event, then the base class applies the toolbar and container
     * padding.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Bookmarks List");
            FirebaseAnalytics.getInstance(getActivity()).logEvent("screen", bundle);
        }
        super.onResume();
    }

}
