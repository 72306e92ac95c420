/*
 * Displays Quran translation pages in a 604-position ViewPager with one PageTerjemahFragment per
 * position. The toolbar title and subtitle follow the sura and juz of the current page. The
 * activity is each fragment's listener: fragments report taps through onClick and ask
 * isPageVisible whether they are on screen. Each page change closes a reading session: time on the
 * previous page is saved as a DailyReport when it passes the threshold, and an analytics screen
 * event is logged. A toolbar icon toggles a bookmark for the current page through BookmarkManager.
 */
package id.fenvibex.android.dreamquran.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.fragment.PageTerjemahFragment;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.util.LocaleHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TerjemahReaderActivity extends AppCompatActivity implements PageTerjemahFragment.PageTerjemahListener {
    /**
     * Milliseconds per minute, used to turn a reading duration into fractional minutes.
     */
    public static final int ONE_MINUTE = 60 * 1000;
    /**
     * Minimum seconds on a page before the stay is reported. The check is strictly greater, so
     * exactly 300 seconds is not enough.
     */
    public static final long AVERAGE_READING_TIME_CONSUME = 300L;
    private ReadingReportManager readingReportManager;
    private Bitmap cacheToolbar;
    /**
     * Start of reading time for the current page. It is reset in onCreate and on every page
     * selection.
     */
    private long readingStart = System.currentTimeMillis();
    private ViewPager viewPager;
    private TerjemahReaderPageAdapter terjemahReaderPageAdapter;
    private Toolbar toolbar;
    private View navigationLayout;
    private DreamquranSettings settings;
    private ImageView bookmarkImageView;
    private BookmarkManager bookmarkManager;
    // The page shown since readingStart, which the reading time belongs to.
    private int prevPage;
    /**
     * Formats today as yyyyMMdd so the result can be parsed into the int date a DailyReport holds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_terjemah_reader);
        bookmarkManager = new BookmarkManager(this);
        readingReportManager = new ReadingReportManager(this);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.pager);
        bookmarkImageView = findViewById(R.id.bookmark_imageview);
        navigationLayout = findViewById(R.id.navigation_layout);
        settings = DreamquranSettings.getInstance(this);
        readingStart = System.currentTimeMillis();
        navigationLayout.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.setStatusBarColor(getResources().getColor(R.color.color_statusbar));
        }
        // Keeps up to three pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(3);
        terjemahReaderPageAdapter = new TerjemahReaderPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(terjemahReaderPageAdapter);


        // The starting page is the intent's "page" extra whenever any extras exist; getInt gives 0
        // if that key is missing. Failing that it is the last opened page, and otherwise 0.
        int currentPage = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            currentPage = getIntent().getExtras().getInt("page");
        } else if (settings.lastOpeningPage != -1) {
            currentPage = settings.lastOpeningPage;
        } else {
            currentPage = 0;
        }
        getSupportActionBar().setTitle(QuranInfo.getSuraNameFromPage(currentPage));
        getSupportActionBar().setSubtitle(getString(R.string.page, currentPage, QuranInfo.getJuzByPage(currentPage)));
        // The page is mapped to a pager position through CommonUtils.getPage, and prevPage is read
        // back the same way. The jump happens before the listener is added, so it records no
        // reading report.
        viewPager.setCurrentItem(CommonUtils.getPage(currentPage));
        prevPage = CommonUtils.getPage(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any swipe movement hides the navigation layout.
                navigationLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageSelected(int position) {
                // Example: 360000 ms on a page is 360 s, above 300, so a report for prevPage is
                // saved with 6.0 minutes. 300999 ms is 300 s after integer division, so nothing is
                // saved.
                long duration = System.currentTimeMillis() - readingStart;
                if ((duration / 1000) > AVERAGE_READING_TIME_CONSUME) {
                    DailyReport report = new DailyReport();
                    report.setPage(prevPage);
                    report.setUserId(settings.selectedProfile);
                    report.setTimeConsume((duration * 1.0) / ONE_MINUTE);
                    // The yyyyMMdd string becomes an eight-digit int, so later days compare as
                    // larger numbers.
                    report.setDate(Integer.parseInt(sdf.format(new Date())));
                    readingReportManager.saveEntity(report);
                }
                // The timer restarts and prevPage moves to the new page before the titles are
                // updated, so the next report is credited to this page.
                readingStart = System.currentTimeMillis();
                int pindex = CommonUtils.getPage(position);
                prevPage = pindex;
                getSupportActionBar().setTitle(QuranInfo.getSuraNameFromPage(pindex));
                getSupportActionBar().setSubtitle(getString(R.string.page, pindex, QuranInfo.getJuzByPage(pindex)));
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Reading Translate ~ " + QuranInfo.getSuraNameFromPage(CommonUtils.getPage(viewPager.getCurrentItem())));
                FirebaseAnalytics.getInstance(TerjemahReaderActivity.this).logEvent("screen", params);
            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bookmarkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the bookmark of the page now shown. An existing bookmark is deleted and
                // the icon switches to ic_star. Otherwise a new bookmark for the selected profile
                // is saved and the icon switches to ic_juz.
                Bookmark pageBookmark = bookmarkManager.getBookmarkByPage(CommonUtils.getPage(viewPager.getCurrentItem()));
                if (pageBookmark != null) {
                    bookmarkImageView.setImageResource(R.drawable.ic_star);
                    bookmarkManager.deleteEntity(pageBookmark);
                } else {
                    pageBookmark = new Bookmark();
                    pageBookmark.setPage(CommonUtils.getPage(viewPager.getCurrentItem()));
                    pageBookmark.setUserId(settings.selectedProfile);
                    bookmarkImageView.setImageResource(R.drawable.ic_juz);
                    bookmarkManager.saveEntity(pageBookmark);
                }
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Looks up the system status_bar_height dimension by name. It returns 0 when getIdentifier
     * finds no such resource and yields 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onPostResume() {
        settings.lang.equals(getString(R.string.locale));
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through LocaleHelper.onAttach before attaching, so this
        // activity's resources resolve against the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(int page) {
        // A tap while the toolbar is showing only hides the navigation layout. Otherwise the
        // toolbar is shown with a background built from the current fragment's blurred image. That
        // fragment comes from the adapter's cache.
        if (toolbar.getVisibility() == View.VISIBLE) {
            navigationLayout.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            BitmapDrawable mDrawable = new BitmapDrawable(getResources(),
                    terjemahReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem()).getBlurImage());
            toolbar.setBackground(mDrawable);

        }
    }

    @Override
    public boolean isPageVisible(int page) {

        // A fragment counts as visible when the pager's current position equals 604 minus its
        // page. For example, page 1 is at position 603 and page 604 at position 0.
        return viewPager.getCurrentItem() == (604 - page);
    }

    private class TerjemahReaderPageAdapter extends FragmentPagerAdapter {
        /**
         * Fragments keyed by pager position, filled by getItem, so getFragmentAt can return the
         * one already built for a position. A position never requested yields null.
         */
        private SparseArray<PageTerjemahFragment> fragList = new SparseArray<>();

        public TerjemahReaderPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the fragment for a position at most once per adapter, for the page
         * CommonUtils.getPage maps that position to. Each new fragment gets this activity as its
         * listener.
         */
        @Override
        public Fragment getItem(int position) {
            PageTerjemahFragment fragment = null;
            if (fragList.get(position) != null) {
                fragment = fragList.get(position);
            } else {
                fragment = PageTerjemahFragment.getInstance(CommonUtils.getPage(position));
                fragment.setPageTerjemahListener(TerjemahReaderActivity.this);
                fragList.put(position, fragment);
            }
            return fragment;
        }

        public PageTerjemahFragment getFragmentAt(int position) {
            return fragList.get(position);
        }

        @Override
        public int getCount() {
            // Fixed count of 604 positions, the same 604 that isPageVisible uses to turn a page
            // into a position.
            return 604;
        }
    }

}
