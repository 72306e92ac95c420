/*
 * Runs a full-screen Quran reader: a 604-position ViewPager of PageQuranFragment pages, with a
 * toolbar and bottom navigation bar that hide on their own, a bookmark toggle, reading-time
 * reports and murottal audio playback. onCreateView builds the views, managers and pager adapter.
 * initQuran runs on every resume: it fits paddings to orientation and insets, picks the start
 * page, and installs the pager, button, audio and broadcast listeners. onPause saves the page and
 * removes the broadcast receiver and page listeners. Pager callbacks, button taps, audio callbacks
 * and local broadcasts all read and write the shared state, currentPage and readingStart fields,
 * so a new listener must keep them consistent.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.TajwidDescActivity;
import id.fenvibex.android.dreamquran.activity.TerjemahReaderActivity;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Ayah;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.enums.StateInfo;
import id.fenvibex.android.dreamquran.manager.AudioManager;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.manager.TranslateManager;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.viewmodel.AnimationViewModel;
import id.fenvibex.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pawelkleczkowski.customgauge.CustomGauge;

/**
 * Main Quran Reader Fragment
 */

public class QuranReaderFragment extends Fragment implements PageQuranFragment.PageQuranListener {
    /**
     * Replaced on every getInstance call, so it only points at the most recently created fragment.
     */
    private static QuranReaderFragment instance;
    /**
     * Milliseconds in a minute, used to turn elapsed reading time into minutes for a report;
     * 150000 ms becomes 2.5.
     */
    public static final int ONE_MINUTE = 60 * 1000;
    /**
     * Threshold in seconds, compared against elapsed milliseconds divided by 1000; 90 seconds is
     * 1.5 minutes.
     */
    public static final double AVERAGE_READING_TIME_CONSUME = 90.0;
    private View container;
    private Toolbar toolbar;
    private DreamquranSettings settings;
    /**
     * Static, so every instance of this fragment shares it. onCreateView resets it to true, or to
     * the saved value when state is restored.
     */
    private static boolean navigationShow = true;
    private AudioManager audioManager;
    private QuranReaderPageAdapter quranReaderPageAdapter;
    /**
     * Page number, not pager position. Zero means no page was requested. initQuran then
     * substitutes the last opening page or page 1, and onPause resets it to zero.
     */
    private int currentPage = 0;
    /**
     * Start of reading time for the page on screen; onPageSelected measures from it and then
     * restarts it.
     */
    private long readingStart = System.currentTimeMillis();
    /**
     * Produces an eight-digit yyyyMMdd string that is parsed into the report's int date, so later
     * days give larger numbers.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Reading mode shared by the pager, button, audio and broadcast callbacks: TILLAWAH is plain
     * reading, SHOW_TERJEMAH ends on the next tap or scroll, and PLAY_MUROTTAL keeps the page out
     * of reading reports.
     */
    private StateInfo state = StateInfo.TILLAWAH;
    private BookmarkManager bookmarkManager;
    private TranslateManager translateManager;
    private ReadingReportManager readingReportManager;
    private Handler handler = new Handler();
    /**
     * Posted with a delay, so by the time it runs the fragment may be detached or hidden; in that
     * case it does nothing.
     */
    private Runnable runnableHideNavBar = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || !isVisible()) return;
            onHideNavBar();
        }

    };
    private View navigationLayout;
    /**
     * Milliseconds the bars stay visible after a resume before runnableHideNavBar hides them.
     */
    private int delayTime = 3 * 1000;
    private Animation navSlideDown, navSlideUp, toolbarSlideDown, toolbarSlideUp;
    private AnimationViewModel animationViewModel;
    private boolean hasLoad = false;
    /**
     * Starts true and is set false in onCreateView when the screen is wider than it is tall; it is
     * written to the saved state.
     */
    private boolean isPotrait = true;
    private boolean prevIsPotrait = true;
    private TextView translateTextView;
    /**
     * Maps pager position to its live page fragment. getItem fills it and destroyItem removes
     * entries, so lookups outside the pages the adapter keeps alive return null.
     */
    private SparseArray<PageQuranFragment> fragList = new SparseArray<>();
    private FirebaseDatabase db;
    private ImageView bookmarkImageView, terjemahImageView, playImageView;
    private CustomGauge progressGaugeview;
    private Menu reciters;
    private ViewPager viewPager;
    /**
     * One receiver object is kept, so the unregister call in onPause matches the registration in
     * initQuran.
     */
    private QuranReaderBroadcast quranReaderBroadcast = new QuranReaderBroadcast();

    public QuranReaderFragment() {
        db = FirebaseUtil.getDatabaseInstance();
    }

    public static QuranReaderFragment getInstance() {
        instance = new QuranReaderFragment();
        instance.setHasOptionsMenu(true);
        return instance;
    }

    /**
     * Takes a page number, not a pager position. It only takes effect if called before the next
     * onResume, because initQuran uses the value and onPause clears it.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Runs on every resume, because onPause undoes the receiver registration and page listener
        // that initQuran sets up.
        initQuran();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The pager position is turned back into a page number before it is stored as the last
        // opening page.
        settings.lastOpeningPage = CommonUtils.getPage(viewPager.getCurrentItem());
        DreamquranSettings.sync(getActivity(), "last-opening-page", settings.lastOpeningPage);
        currentPage = 0;
        // Brings the bars back, so they are not left hidden when the reader is left.
        if (!navigationShow) {
            onShowNavBar();
        }
        // This pairs with the registration in initQuran, which runs on every resume. Without it,
        // each resume would add another registration. The page change listener is added there
        // too.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quranReaderBroadcast);
        viewPager.clearOnPageChangeListeners();
        super.onPause();

    }


    /**
     * Needs the fields set in onCreateView (container, viewPager, settings, managers, image views
     * and animations). Click and audio listeners are set again on every call. The page change
     * listener is added on every call and only removed by onPause.
     */
    private void initQuran() {
        final AppCompatActivity activity = ((AppCompatActivity) getActivity());
        final DisplayMetrics metrics = new DisplayMetrics();
        // Width below height is treated as portrait throughout this method.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        IntentFilter intentFilter = new IntentFilter("INIT_QURAN");
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                quranReaderBroadcast, intentFilter);

        RelativeLayout.LayoutParams params;
        // RelativeLayout.removeRule only exists from API 17. On older versions, addRule with
        // anchor 0 clears the BELOW rule instead. container is the parent ViewGroup given to
        // onCreateView, not the inflated layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params =
                    (RelativeLayout.LayoutParams) container.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            container.invalidate();
        } else {
            params =
                    (RelativeLayout.LayoutParams) container.getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            container.invalidate();
        }

        // In portrait on API 28 and later, the container is padded by the display cutout's safe
        // insets. getRootWindowInsets is null until the view is attached, so the listener below
        // applies the same padding when insets arrive later.
        if (metrics.widthPixels < metrics.heightPixels) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (rootWindowInsets != null) {
                    if (rootWindowInsets.getDisplayCutout() != null) {
                        container.setPadding(rootWindowInsets.getDisplayCutout().getSafeInsetLeft(),
                                rootWindowInsets.getDisplayCutout().getSafeInsetTop(),
                                rootWindowInsets.getDisplayCutout().getSafeInsetRight(),
                                rootWindowInsets.getDisplayCutout().getSafeInsetBottom());
                    } else {
                        container.setPadding(0, 0, 0, 0);
                    }
                }

                // Returns the insets unchanged, so child views still receive them.
                container.setOnApplyWindowInsetsListener((view, insets) -> {
                    if (insets != null && insets.getDisplayCutout() != null) {
                        container.setPadding(insets.getDisplayCutout().getSafeInsetLeft(),
                                insets.getDisplayCutout().getSafeInsetTop(),
                                insets.getDisplayCutout().getSafeInsetRight(),
                                insets.getDisplayCutout().getSafeInsetBottom());
                    } else {
                        container.setPadding(0, 0, 0, 0);
                    }
                    return insets;
                });
            } else {
                container.setPadding(0, 0, 0, 0);
            }
        } else {
            // In landscape, the left edge is padded by the navigation bar height only when
            // CommonUtils reports immersive and the rotation is 270 degrees; otherwise there is no
            // padding.
            if (CommonUtils.hasImmersive(getActivity()) && Surface.ROTATION_270 == CommonUtils.getRotation(getContext()))
                container.setPadding(CommonUtils.getNavigationBarHeight(getActivity()), 0, 0, 0);
            else
                container.setPadding(0, 0, 0, 0);
        }

        // If the bars are showing, they are hidden after delayTime. If they were already hidden
        // (restored state), the view model is told false and the slide-down animation is replayed,
        // so the layout matches.
        if (navigationShow) {
            handler.postDelayed(runnableHideNavBar, delayTime);
        } else {
            Log.d("ANIMATION", "false");
            animationViewModel.getAnimationLiveData().postValue(false);
            navigationLayout.startAnimation(navSlideDown);
        }

        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
        activity.getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        // Keeps the screen on while this reader is open.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Only logs the density bucket. Densities other than these five log nothing.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Logger.log("LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Logger.log("MDPI");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Logger.log("HDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Logger.log("XHDPI");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Logger.log("XXHDPI");
                break;
        }


        // The toolbar field is only set through setToolbar (onCreateView uses a local variable of
        // the same name), so without that call both branches are skipped.
        if (Build.VERSION.SDK_INT >= 21 && toolbar != null) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.color_statusbar));
            if (metrics.widthPixels < metrics.heightPixels) {
                // setSystemUiVisibility replaces all flags, so when the bars are showing the
                // second call leaves only LAYOUT_STABLE set, which cancels the full-screen flags
                // set just before.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                if (navigationShow) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                if (CommonUtils.hasImmersive(getActivity())) {
                    navigationLayout.setPadding(0, 0, 0, CommonUtils.getNavigationBarHeight(getActivity()));
                }
                // Top padding equal to the status bar height keeps toolbar content below the
                // status bar.
                toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                if (navigationShow) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                // In landscape with immersive, the right side is always padded by the navigation
                // bar height and the left side also at rotation 270. With a bar height of 48 px
                // that gives padding 48 on both sides at 270 and 0/48 otherwise.
                int navHeight = CommonUtils.getNavigationBarHeight(getActivity());
                int left = 0;
                if (Surface.ROTATION_270 == CommonUtils.getRotation(getContext())) {
                    left = CommonUtils.getNavigationBarHeight(getActivity());
                }

                if (CommonUtils.hasImmersive(getActivity())) {
                    navigationLayout.setPadding(left, 0, navHeight, 0);
                    toolbar.setPadding(left, getStatusBarHeight(), navHeight, 0);
                } else {
                    toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && toolbar != null) {
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (navigationShow) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            }

            if (metrics.widthPixels < metrics.heightPixels) {
                if (CommonUtils.hasImmersive(getActivity())) {
                    navigationLayout.setPadding(0, 0, 0, CommonUtils.getNavigationBarHeight(getActivity()));
                }
            } else {
                if (CommonUtils.hasImmersive(getActivity())) {
                    navigationLayout.setPadding(0, 0, CommonUtils.getNavigationBarHeight(getActivity()), 0);
                    toolbar.setPadding(0, getStatusBarHeight(), CommonUtils.getNavigationBarHeight(getActivity()), 0);
                } else {
                    toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
                }
            }
        }

        // Choice of start page: a nonzero currentPage from setCurrentPage is kept. Otherwise the
        // saved lastOpeningPage is used unless it is -1, and then page 1. For example, currentPage
        // 0 with lastOpeningPage 250 opens page 250.
        if (currentPage == 0 && settings.lastOpeningPage != -1)
            currentPage = settings.lastOpeningPage;
        else if (currentPage == 0)
            currentPage = 1;

        int sura = QuranInfo.getSuraNumberFromPage(currentPage);


        activity.getSupportActionBar().setTitle(
                sura + ". " + getString(R.string.label_surah, QuranInfo.getSuraNameFromPage(currentPage)));
        activity.getSupportActionBar().setSubtitle(getString(R.string.page, currentPage, QuranInfo.getJuzByPage(currentPage)));
        // The page change listener is added further down, so this jump does not fire
        // onPageSelected and produces no reading report.
        viewPager.setCurrentItem(CommonUtils.getPage(currentPage));
        // Time in the background is not reading time.
        readingStart = System.currentTimeMillis();

        // Replaced on every resume. When another part of the app updates the last read page, the
        // pager jumps to it.
        settings.listener = new DreamquranSettings.DreamquranSettingsListener() {
            @Override
            public void onLastReadUpdated() {
                if (viewPager != null) {
                    viewPager.setCurrentItem(CommonUtils.getPage(settings.lastReadingPage));
                }
            }
        };

        // Purchased users with a profile other than "dreamquran-settings" keep bookmarks in
        // Firebase under profile/bookmarks/page; everyone else uses the local BookmarkManager. A
        // filled ic_juz icon means the page is bookmarked, ic_juz_white means it is not. A
        // cancelled read leaves the icon unchanged.
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            db.getReference(settings.selectedProfile).child("bookmarks").child(String.valueOf(currentPage)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Bookmark bookmark = dataSnapshot.getValue(Bookmark.class);
                    if (bookmark != null) {
                        bookmarkImageView.setImageResource(R.drawable.ic_juz);
                    } else {
                        bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            Bookmark bookmark = bookmarkManager.getBookmarkByPage(currentPage);
            if (bookmark != null) {
                bookmarkImageView.setImageResource(R.drawable.ic_juz);
            } else {
                bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll ends translation mode and clears the highlight on the page that was
                // showing.
                if (state.equals(StateInfo.SHOW_TERJEMAH)) {
                    state = StateInfo.TILLAWAH;
                    PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                    if (fragment != null) {
                        fragment.clearBlock();
                    }

                }
            }

            @Override
            public void onPageSelected(final int position) {
                if (activity == null) return;
                final long timeConsume = System.currentTimeMillis() - readingStart;
                // The time belongs to the page left, which currentPage holds until further down.
                final int readPage = currentPage;
                // Time spent while murottal is playing never counts as reading.
                if (state != StateInfo.PLAY_MUROTTAL) {
                    // Only pages read longer than the average reading time are reported
                    if (timeConsume * 1.0 / 1000.0 > AVERAGE_READING_TIME_CONSUME) {
                        // The report is saved on a new thread so the write does not block the UI
                        // thread. For example, 150000 ms is 150 s, which is over 90, so a
                        // 2.5-minute report is saved; 60000 ms is 60 s and is not reported.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DailyReport dailyReport = new DailyReport();
                                dailyReport.setPage(readPage);
                                dailyReport.setUserId(settings.selectedProfile);
                                dailyReport.setTimeConsume(timeConsume * 1.0 / ONE_MINUTE);
                                dailyReport.setDate(Integer.parseInt(sdf.format(new Date())));
                                readingReportManager.saveEntity(dailyReport);
                            }
                        });
                        thread.start();

                        // The last reading page only advances for pages that were reported.
                        settings.lastReadingPage = readPage;
                        DreamquranSettings.sync(activity, "last-reading-page", settings.lastReadingPage);

                    }
                }
                // Restarted for every selection, including ones too short to report.
                readingStart = System.currentTimeMillis();

                int page = CommonUtils.getPage(position);
                currentPage = page;
                int sura = QuranInfo.getSuraNumberFromPage(page);
                // getString throws IllegalStateException once the fragment is detached; the
                // exception is caught, so the title update is simply skipped.
                try {
                    if (activity != null) {
                        activity.getSupportActionBar().setTitle(
                                sura + "." + getString(R.string.label_surah, QuranInfo.getSuraNameFromPage(page)));
                        activity.getSupportActionBar().setSubtitle(getString(R.string.page, page, QuranInfo.getJuzByPage(page)));
                    }
                } catch (IllegalStateException ex) {

                }
                // Stops audio on every page change. A programmatic setCurrentItem reaches this
                // callback too.
                if (audioManager != null) audioManager.stop();

                // Same Firebase-or-local choice as in initQuran, this time for the newly selected
                // page.
                if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
                    db.getReference(settings.selectedProfile).child("bookmarks").child(String.valueOf(page)).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Bookmark bookmark = dataSnapshot.getValue(Bookmark.class);
                            if (bookmark != null) {
                                bookmarkImageView.setImageResource(R.drawable.ic_juz);
                            } else {
                                bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    Bookmark bookmark = bookmarkManager.getBookmarkByPage(page);
                    if (bookmark != null) {
                        bookmarkImageView.setImageResource(R.drawable.ic_juz);
                    } else {
                        bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
                    }
                }
            }

            // In this callback the parameter named state is the pager's int scroll state and hides
            // the state field. Any scroll state change cancels a pending long press on the current
            // page.
            @Override
            public void onPageScrollStateChanged(int state) {
                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.cancelLongClick();
                }
            }
        });

        // Toggles the bookmark for the page on screen: an existing bookmark is deleted and its
        // highlight cleared; otherwise a new one is created for this page and profile. The
        // Firebase branch only uses Firebase to check whether the bookmark exists; saving and
        // deleting go through bookmarkManager in both branches.
        bookmarkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
                    db.getReference(settings.selectedProfile).child("bookmarks").child(String.valueOf(CommonUtils.getPage(viewPager.getCurrentItem()))).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Bookmark bookmark = dataSnapshot.getValue(Bookmark.class);
                            if (bookmark != null) {
                                bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
                                bookmarkManager.deleteEntity(bookmark);
                                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                                if (fragment != null) {
                                    fragment.clearBlock();
                                }
                            } else {
                                Bookmark newBookmark = new Bookmark();
                                newBookmark.setPage(CommonUtils.getPage(viewPager.getCurrentItem()));
                                newBookmark.setUserId(settings.selectedProfile);
                                bookmarkImageView.setImageResource(R.drawable.ic_juz);
                                bookmarkManager.saveEntity(newBookmark);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    Bookmark bookmark = bookmarkManager.getBookmarkByPage(CommonUtils.getPage(viewPager.getCurrentItem()));
                    if (bookmark != null) {
                        bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
                        bookmarkManager.deleteEntity(bookmark);
                        PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                        if (fragment != null) {
                            fragment.clearBlock();
                        }
                    } else {
                        Bookmark newBookmark = new Bookmark();
                        newBookmark.setPage(CommonUtils.getPage(viewPager.getCurrentItem()));
                        newBookmark.setUserId(settings.selectedProfile);
                        bookmarkImageView.setImageResource(R.drawable.ic_juz);
                        bookmarkManager.saveEntity(newBookmark);
                    }
                }


            }
        });

        terjemahImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TerjemahReaderActivity.class);
                startActivity(intent);
            }
        });

        // Taps are ignored while the bars are hidden. Playback marks the state as murottal so
        // reading time is not reported.
        playImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigationShow) {
                    state = StateInfo.PLAY_MUROTTAL;
                    audioManager.initAudio(CommonUtils.getPage(viewPager.getCurrentItem()));
                }
            }
        });

        // The callbacks keep the play icon, the progress gauge and the ayah highlight on the
        // current page in step with AudioManager playback.
        audioManager.setAudioListener(new AudioManager.AudioListener() {
            @Override
            public void onStop(Ayah ayah) {
                playImageView.setImageResource(R.drawable.ic_play);
                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                state = StateInfo.TILLAWAH;
                if (fragment != null) {
                    fragment.clearBlock();
                }
            }

            @Override
            public void onFinish(Ayah ayah) {
                playImageView.setImageResource(R.drawable.ic_play);
                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.clearBlock();
                    // After the last ayah of a page, playback moves on, up to page 604. Because
                    // position equals 604 minus page (see isPageVisible), the next page is one
                    // position back: page 10 is at 594 and page 11 at 593. During setCurrentItem,
                    // onPageSelected stops the audio, so initAudio has to come after it. Nothing
                    // advances if the current fragment is not alive.
                    if (ayah.getPage() + 1 <= 604) {
                        if (viewPager != null && audioManager != null) {
                            if (getActivity() != null) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                            }
                            audioManager.initAudio(ayah.getPage() + 1);
                        }
                    }
                }
            }


            @Override
            public void onPrepare(Ayah ayah) {
                // The gauge is shown while audio is being prepared; onPlay hides it again.
                playImageView.setImageResource(R.drawable.ic_play);
                progressGaugeview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlay(Ayah ayah) {
                // The ayah is highlighted only on a visible page fragment, after clearing any
                // earlier highlight.
                playImageView.setImageResource(R.drawable.ic_pause);
                progressGaugeview.setVisibility(View.GONE);
                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment != null && fragment.isVisible()) {
                    fragment.clearBlock();
                    fragment.showBlock(ayah.getSurah(),
                            ayah.getAyah());

                }
            }


            @Override
            public void onPause(Ayah ayah) {
                state = StateInfo.TILLAWAH;
                if (playImageView != null) {
                    playImageView.setImageResource(R.drawable.ic_play);
                    progressGaugeview.setVisibility(View.GONE);
                }
                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.clearBlock();
                }
            }

            @Override
            public void onDownloading(Ayah ayah, Long percent) {
                // The percent is passed to the gauge as an int and the gauge stays visible; a null
                // percent is ignored.
                if (progressGaugeview != null && percent != null) {
                    progressGaugeview.setValue(percent.intValue());
                    progressGaugeview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete(Ayah ayah) {
                state = StateInfo.TILLAWAH;
            }


            @Override
            public void onError(Ayah ayah, String errorMessage) {
                // A generic connection warning is shown; errorMessage is not displayed. Nothing is
                // shown once the fragment is detached.
                if (getActivity() != null) {
                    AlertDialog.Builder warningDialog = new AlertDialog.Builder(getActivity());
                    warningDialog.setTitle(R.string.warning_label).setMessage(getString(R.string.warning_connection_error));
                    warningDialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    warningDialog.show();
                }
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // A pending auto-hide is cancelled so it cannot fire while the fragment is hidden.
        if (hidden) {
            cancelHideNavBar();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isPotrait", isPotrait);
        // Always saved as true, so a restored fragment always reads hasLoad as true.
        outState.putBoolean("hasLoad", true);
        outState.putBoolean("navigationShow", navigationShow);
        super.onSaveInstanceState(outState);
    }

    public void cancelHideNavBar() {
        handler.removeCallbacks(runnableHideNavBar);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Logger.log("onViewStateRestored " + this);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no saved state, the bars start visible. Otherwise the saved visibility and
        // orientation are restored into the static and instance fields.
        if (savedInstanceState != null) {
            hasLoad = savedInstanceState.getBoolean("hasLoad");
        }

        if (getActivity() != null)
            animationViewModel = new ViewModelProvider(getActivity()).get(AnimationViewModel.class);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (savedInstanceState != null) {
            navigationShow = savedInstanceState.getBoolean("navigationShow");
            prevIsPotrait = savedInstanceState.getBoolean("isPotrait");
        } else {
            navigationShow = true;
        }

        if (metrics.widthPixels > metrics.heightPixels) {
            isPotrait = false;
        }

        Logger.log("onCreateView! " + savedInstanceState);
        // Keeps the parent ViewGroup, whose layout params and padding initQuran changes on every
        // resume.
        this.container = container;
        audioManager = AudioManager.getInstance(getActivity());
        bookmarkManager = new BookmarkManager(getActivity());
        readingReportManager = new ReadingReportManager(getActivity());
        translateManager = new TranslateManager(getActivity());
        View view = inflater.inflate(R.layout.activity_quran_reader, container, false);
        bookmarkImageView = view.findViewById(R.id.bookmark_imageview);
        terjemahImageView = view.findViewById(R.id.terjemah_imageview);
        playImageView = view.findViewById(R.id.play_imageview);
        translateTextView = view.findViewById(R.id.translate_textview);
        progressGaugeview = view.findViewById(R.id.progress_gaugeview);
        viewPager = view.findViewById(R.id.pager);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigationLayout = view.findViewById(R.id.navigation_layout);
        quranReaderPageAdapter = new QuranReaderPageAdapter(getChildFragmentManager());
        settings = DreamquranSettings.getInstance(getActivity());
        // Keeps three pages on each side of the current one alive, so fragList usually holds up to
        // seven fragments.
        viewPager.setOffscreenPageLimit(3);

        navSlideDown =
                AnimationUtils.loadAnimation(getActivity(), R.anim.nav_slide_down);
        navSlideUp =
                AnimationUtils.loadAnimation(getActivity(), R.anim.nav_slide_up);
        toolbarSlideDown =
                AnimationUtils.loadAnimation(getActivity(), R.anim.toolbar_slide_down);
        toolbarSlideUp =
                AnimationUtils.loadAnimation(getActivity(), R.anim.toolbar_slide_up);

        viewPager.setAdapter(quranReaderPageAdapter);
        // The layout's own toolbar is hidden; the toolbar field used elsewhere comes only from
        // setToolbar.
        toolbar.setVisibility(View.GONE);
        return view;
    }


    /**
     * Reads the platform's status_bar_height dimension by name and returns 0 if the resource is
     * not found.
     */
    public int getStatusBarHeight() {

        int statusBarHeight = 0;
        int resourceId = getResources().
                getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            statusBarHeight =
                    getResources().getDimensionPixelSize(resourceId);
        return statusBarHeight;

    }

    /**
     * Adapter ViewPager for Quran View
     */
    private class QuranReaderPageAdapter extends FragmentStatePagerAdapter {
        public QuranReaderPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Reuses a cached fragment for the position if there is one. The listener is set again
         * every time, so restored or cached pages always report back to this fragment.
         */
        @Override
        public Fragment getItem(int position) {
            PageQuranFragment fragment;
            if (fragList.get(position) != null) {
                fragment = fragList.get(position);
            } else {
                fragment = PageQuranFragment.getInstance(CommonUtils.getPage(position));
                fragList.put(position, fragment);
            }
            fragment.setPageQuranListener(QuranReaderFragment.this);
            Logger.log("getItem=>" + fragment.getPageQuranListener());

            return fragment;
        }

        public SparseArray<PageQuranFragment> getFragList() {
            return fragList;
        }

        /**
         * Clears the page's cache and removes it from fragList, so getFragmentAt returns null for
         * pages that are no longer alive.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.log("destroy object=>" + object);
            ((PageQuranFragment) object).clearingCache();
            fragList.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for positions the adapter has not created or has already destroyed; every
         * caller checks for this.
         */
        public PageQuranFragment getFragmentAt(int position) {

            Logger.log("fragList.get(" + position + ")=" + fragList.get(position));
            return fragList.get(position);
        }

        @Override
        public int getCount() {
            // One pager position per page, positions 0 to 603.
            return 604;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.toolbar_menu_read_quran, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Handles the tajwid, reload, night mode and reciter items. Any item that is not one of the
     * first three is matched by id against the reciter submenu captured in onPrepareOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == R.id.menu_item_tajwid) {
                startActivity(new Intent(getActivity(), TajwidDescActivity.class));
            } else if (item.getItemId() == R.id.menu_item_reload_image) {
                PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.reloadImage();
                }
            } else if (item.getItemId() == R.id.menu_item_night_mode) {
                // The setting is flipped and saved (only while attached). Every live page is then
                // redrawn: changeMode when turning night mode on, clearBlock when turning it off.
                // The loop checks all 604 positions, but only live pages are non-null.
                settings.nightMode = !settings.nightMode;
                if (getContext() != null) {
                    DreamquranSettings.sync(getActivity(), "night-mode", settings.nightMode);
                }
                item.setChecked(settings.nightMode);
                for (int i = 0; i < quranReaderPageAdapter.getCount(); i++) {
                    PageQuranFragment fragment = quranReaderPageAdapter.getFragmentAt(i);
                    if (fragment != null) {
                        if (settings.nightMode) {
                            fragment.changeMode();
                        } else {
                            fragment.clearBlock();
                        }
                    }
                }
            } else {

                if (reciters != null) {
                    for (int i = 0; i < reciters.size(); i++) {
                        // The reciter is stored as its index in the submenu, so choosing the third
                        // entry saves 2.
                        if (reciters.getItem(i).getItemId() == item.getItemId()) {
                            settings.recitation = i;
                            DreamquranSettings.sync(getActivity(), "recitation", settings.recitation);
                            break;
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_murottal);


        Logger.log("onPrepareOptionsMenu " + item);
        // The submenu is kept so onOptionsItemSelected can match reciter ids against it.
        reciters = item.getSubMenu();

        if (settings.nightMode) {
            item = menu.findItem(R.id.menu_item_night_mode);
            item.setChecked(settings.nightMode);
        }

        if (reciters != null) {
            // The saved reciter index is checked in the submenu; -1 means no reciter has been
            // chosen.
            int position = DreamquranSettings.getInstance(getActivity()).recitation;
            if (position != -1)
                reciters.getItem(position).setChecked(true);
        }

        super.onPrepareOptionsMenu(menu);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Only acts when the bars are showing. It broadcasts show-nav false on DREAMQURAN_RECEIVER,
     * flips the static flag, tells the animation view model false and slides the navigation layout
     * down.
     */
    @Override
    public void onHideNavBar() {
        if (navigationShow) {
            Intent intent = new Intent("DREAMQURAN_RECEIVER");
            Bundle bundle = new Bundle();
            bundle.putBoolean("show-nav", false);
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    intent);

            navigationShow = false;

            animationViewModel.getAnimationLiveData().postValue(false);
            navigationLayout.clearAnimation();
            navigationLayout.startAnimation(navSlideDown);
        }
    }

    /**
     * Mirror of onHideNavBar: only acts when the bars are hidden, broadcasts show-nav true and
     * slides the navigation layout up.
     */
    public void onShowNavBar() {
        if (!navigationShow) {
            Intent intent = new Intent("DREAMQURAN_RECEIVER");
            Bundle bundle = new Bundle();
            bundle.putBoolean("show-nav", true);
            intent.putExtras(bundle);
            animationViewModel.getAnimationLiveData().postValue(true);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    intent);

            navigationShow = true;

            navigationLayout.clearAnimation();
            navigationLayout.startAnimation(navSlideUp);
        }
    }


    @Override
    public void onClick(final int position) {
        Logger.log("onclick " + navigationShow + " " + this + " state =" + state);

        // Any tap cancels a pending auto-hide, so from then on the bars only change on taps.
        handler.removeCallbacks(runnableHideNavBar);
        // In translation mode, the first tap only leaves that mode and clears the highlight; the
        // bars do not change until the next tap.
        if (state.equals(StateInfo.SHOW_TERJEMAH)) {
            state = StateInfo.TILLAWAH;

            if (quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem()) != null) {
                quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem()).clearBlock();
            }

        } else {
            if (navigationShow) {
                onHideNavBar();
            } else {
                onShowNavBar();
            }
        }
    }

    /**
     * Stops audio, cancels the pending auto-hide and brings back hidden bars.
     */
    public void onBackPressed() {
        if (audioManager != null) audioManager.stop();
        cancelHideNavBar();
        if (!navigationShow) {
            onShowNavBar();
        }
    }


    @Override
    public void onLongClick(final PageQuranFragment pageQuranFragment, final int page, final int surah, final int ayah, final PointF start, final PointF end, final int height) {
    }

    /**
     * Page 604 is at position 0 and page 1 at position 603.
     */
    @Override
    public boolean isPageVisible(int page) {
        // Pager positions run in reverse page order
        return viewPager.getCurrentItem() == (604 - page);
    }

    /**
     * Handles INIT_QURAN broadcasts, dispatching on the action extra. Bundle.getInt returns 0 for
     * page, ayah or surah when they are absent.
     */
    public class QuranReaderBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            Bundle bundle = intent.getExtras();
            String action = bundle.getString("action");
            int page = bundle.getInt("page");
            int ayah = bundle.getInt("ayah");
            int surah = bundle.getInt("surah");
            bundle.getString("tag");
            if ("onClick".equals(action)) {
                onClick(page);
            } else if ("bookmark".equals(action)) {
                onHideNavBar();
                bookmarkImageView.setImageResource(bundle.getInt("resBookmarkIcon"));
            } else if ("translate".equals(action)) {
                // Translation mode lasts until the next page tap or pager scroll resets it.
                onHideNavBar();
                state = StateInfo.SHOW_TERJEMAH;
            } else if ("playAyah".equals(action)) {
                // Starts audio at the given page, surah and ayah, then marks the state as murottal
                // so the time is not reported.
                audioManager.initAudio(page, surah, ayah);
                onHideNavBar();
                state = StateInfo.PLAY_MUROTTAL;
            }
        }
    }
}
