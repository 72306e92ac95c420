/*
 * Main reading screen: a navigation drawer beside one fragment container, plus toolbar and
 * system-bar control. onCreate sets up the window, asks for storage permissions, may show an
 * auto-start prompt, registers for push messages, schedules a daily reminder alarm and picks the
 * first fragment from saved settings. Drawer entries swap fragments into the container, and
 * opening the drawer rebuilds an eight-day reading trend from either the remote database or local
 * reports. The navigationShow flag is shared by onHideNavBar and onShowNavBar, which run from
 * LiveData, local broadcasts and drawer clicks. Three listener fields copy remote bookmark and
 * report entries into local storage.
 */
package id.fenvibex.android.dreamquran.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.entity.User;
import id.fenvibex.android.dreamquran.fragment.BaseFragment;
import id.fenvibex.android.dreamquran.fragment.BookmarkListFragment;
import id.fenvibex.android.dreamquran.fragment.DownloadJuzFragment;
import id.fenvibex.android.dreamquran.fragment.QuranReaderFragment;
import id.fenvibex.android.dreamquran.fragment.ReportFragment;
import id.fenvibex.android.dreamquran.fragment.SurahListFragment;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.services.TilawahTargetService;
import id.fenvibex.android.dreamquran.util.AutoStartPermissionHelper;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.util.LocaleHelper;
import id.fenvibex.android.dreamquran.util.SyncPurchaseUtil;
import id.fenvibex.android.dreamquran.viewmodel.AnimationViewModel;
import id.fenvibex.android.dreamquran.viewmodel.IabViewModel;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.FirebaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts every top-level fragment in R.id.framelayout and gives fragments the toolbar through
 * BaseFragment.ToolbarListener.
 */
public class DreamquranActivity extends AppCompatActivity implements BaseFragment.ToolbarListener {

    private TextView disclaimerTextView;
    private TextView settingsTextView;
    private BookmarkListFragment bookmarkListFragment;
    /**
     * Created with the activity but registered only between onResume and onPause, for the
     * DREAMQURAN_RECEIVER action.
     */
    private DreaquranReceiver dreaquranReceiver = new DreaquranReceiver();
    /**
     * Turns a day into an eight-digit yyyyMMdd string, which is parsed to an int and used as a
     * report key; numeric order of these keys matches calendar order.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private SurahListFragment surahListFragment;
    private ReportFragment reportFragment;
    private DownloadJuzFragment downloadJuzFragment;
    private DrawerLayout mDrawerLayout;
    private View leftDrawerMain;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar toolbar;
    private Animation toolbarSlideDown;
    private Animation toolbarSlideUp;
    /**
     * True while the toolbar is shown; both nav-bar methods check it, so repeated hide or show
     * requests don't restart the slide animation.
     */
    private boolean navigationShow = true;
    private View contentView;
    private ImageView reportImageView;
    private TextView reportTextView;
    private TextView report2TextView;
    private View reportLayout;
    private TextView downloadTextView;
    private TextView bookmarkTextView;
    private TextView listSurahTextView;
    private TextView versionTextView;

    private BookmarkManager bookmarkManager;
    private ReadingReportManager reportManager;
    private IabViewModel iabViewModel;
    private DreamquranSettings settings;

    /**
     * Database instance shared by retrieveHistoryFirebase; the path under it is chosen per call
     * from settings.selectedProfile.
     */
    private FirebaseDatabase mDatabase = FirebaseUtil.getDatabaseInstance();
    private DatabaseReference reportsRef;
    private DatabaseReference bookmarksRef;
    private AnimationViewModel animationViewModel;
    private JSONObject jobj;

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes the base, so every resource lookup
        // in this activity goes through it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        Logger.enable = false;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lets the screen turn off normally while this activity is in front.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Obtained before any observer is attached; onResume observes its LiveData to hide or show
        // the bars.
        animationViewModel = ViewModelProviders.of(this).get(AnimationViewModel.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            window.setStatusBarColor(getResources().getColor(R.color.color_statusbar));
        }
        setContentView(R.layout.activity_main);
        iabViewModel = ViewModelProviders.of(this).get(IabViewModel.class);
        // The local variable and the field hold the same instance; the callbacks below read it
        // through the local.
        DreamquranSettings settings = this.settings = DreamquranSettings.getInstance(this);
        this.bookmarkManager = new BookmarkManager(this);
        this.reportManager = new ReadingReportManager(this);

        toolbar = findViewById(R.id.toolbar);
        reportImageView = findViewById(R.id.report_imageview);
        reportTextView = findViewById(R.id.report_textview);
        report2TextView = findViewById(R.id.report2_textview);
        reportLayout = findViewById(R.id.report_layout);
        downloadTextView = findViewById(R.id.download_textview);
        bookmarkTextView = findViewById(R.id.bookmark_textview);
        listSurahTextView = findViewById(R.id.list_surah_textview);
        versionTextView = findViewById(R.id.version_textview);
        disclaimerTextView = findViewById(R.id.disclaimer_textview);
        settingsTextView = findViewById(R.id.settings_textview);
        contentView = findViewById(R.id.framelayout);
        leftDrawerMain = findViewById(R.id.left_drawer_main);

        toolbarSlideDown = AnimationUtils.loadAnimation(this, R.anim.toolbar_slide_down);
        toolbarSlideUp = AnimationUtils.loadAnimation(this, R.anim.toolbar_slide_up);
        // verify storage permissions
        int permissionWrite = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // On API 21 and above both storage permissions are requested together if either is
        // missing, using request code 0.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT
                && (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED))
            // request the missing permissions
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 0);
        Logger.log("savedInstanceState=>" + savedInstanceState);
        // onSaveInstanceState always stores paused=true, so it is true only when the activity is
        // recreated from saved state; it then stops the jump to the last reading page below.
        boolean paused = false;
        if (savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("paused", false);
        }
        // The auto-start prompt appears only when the helper reports the option on this device and
        // no choice is recorded in settings.autoPermisionEnable.
        if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this)) {
            if (settings.autoPermisionEnable == null) {
                RelativeLayout messageView = (RelativeLayout) getLayoutInflater().inflate(R.layout.popup_autostart_list, null);
                messageView.setGravity(Gravity.CENTER);
                Dialog dialog = CommonUtils.buildDialog(this)
                        .setView(messageView).show();
                // The dialog is kept as the view's tag so it can be reached from the inflated
                // layout.
                messageView.setTag(dialog);

                // In this layout the view with id yearly_textview serves as the allow button and
                // montly_textview as the later button.
                TextView allowTextView = messageView.findViewById(R.id.yearly_textview);
                TextView laterTextView = messageView.findViewById(R.id.montly_textview);
                // Allow opens the auto-start settings, then stores "allow" under
                // auto-start-permission; later only stores "later". Both dismiss the dialog.
                allowTextView.setOnClickListener(v -> {
                    AutoStartPermissionHelper.getInstance().getAutoStartPermission(DreamquranActivity.this);
                    DreamquranSettings.saveLocal(DreamquranActivity.this, "auto-start-permission", "allow");
                    dialog.dismiss();
                });
                laterTextView.setOnClickListener(v -> {
                    DreamquranSettings.saveLocal(DreamquranActivity.this, "auto-start-permission", "later");
                    dialog.dismiss();
                });

                if (dialog.getWindow() != null) {
                    // A transparent window background lets the inflated layout draw its own shape.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
            }
        }
        // The manager gets this app's preferences; the listener must be set before
        // requestRegistrationId is called below.
        final FirebaseManager fcmManager = new FirebaseManager(this, "YOUR_FCM_SENDER_ID", "1.0", DreamquranSettings.getPrefs(this));
        fcmManager.setGcmListener(new FirebaseManager.GCMListener() {
            @Override
            public void onRegistrationSuccess(String registrationId) {
                Log.d("firebase", registrationId);
                if (!settings.registered) {
                    registerUser(registrationId);
                    if (!"production".equals(settings.subscribed)) {
                        Logger.log("subscribeTopics production");
                        fcmManager.subscribeTopics("production");
                        settings.subscribed = "production";
                        DreamquranSettings.saveLocal(getApplicationContext(), "has-subscribe-topic", settings.subscribed);
                    }
                }
            }

            @Override
            public void onRegistered(String registrationId) {
                Log.d("firebase", registrationId);
                if (!"production".equals(settings.subscribed)) {
                    Logger.log("subscribeTopics production");
                    fcmManager.subscribeTopics("production");
                    settings.subscribed = "production";
                    DreamquranSettings.saveLocal(getApplicationContext(), "has-subscribe-topic", settings.subscribed);
                }
                if (!settings.registered) {
                    registerUser(registrationId);
                }
            }
        });
        fcmManager.requestRegistrationId();


        versionTextView.setText(getString(R.string.label_version, CommonUtils.getAppVersionName(this)));

        // The toolbar must be installed as action bar first, or getSupportActionBar below returns
        // null.
        setSupportActionBar(toolbar);
        this.toolbar.setBackgroundColor(getResources().getColor(R.color.color_navigation));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // After recreation the fragment manager may still hold the reader under its tag; it is
        // reused, otherwise a new instance is made.
        final QuranReaderFragment quranReaderFragment = getSupportFragmentManager().findFragmentByTag("QuranReaderFragment") == null ? QuranReaderFragment.getInstance() : (QuranReaderFragment) getSupportFragmentManager().findFragmentByTag("QuranReaderFragment");
        quranReaderFragment.setToolbar(this.toolbar);
        // The toggle binds the drawer to the toolbar's home icon; its state is synced in
        // onPostCreate and onConfigurationChanged.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                // Every time the drawer opens, the trend is rebuilt: a purchased user whose
                // profile is not "dreamquran-settings" reads remote reports, others read local
                // ones. The reader's pending bar hide is also cancelled.
                super.onDrawerOpened(drawerView);
                if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
                    retrieveHistoryFirebase();
                } else {
                    retrieveHistory();
                }
                quranReaderFragment.cancelHideNavBar();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Animation order is enter, exit, pop-enter, pop-exit.
        ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                R.anim.fragment_slide_out_bottom,
                R.anim.fragment_slide_out_bottom,
                R.anim.fragment_slide_bottom);
        this.surahListFragment = getSupportFragmentManager().findFragmentByTag("SurahListFragment") == null ? SurahListFragment.getInstance() : (SurahListFragment) getSupportFragmentManager().findFragmentByTag("SurahListFragment");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // Whatever fragment the manager restored into the container, or null on a fresh start.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.framelayout);
        if (CommonUtils.hasImmersive(this)) {
            // In immersive mode the bars can overlay content, so the drawer gets bottom padding
            // equal to the navigation bar height.
            leftDrawerMain.setPadding(0,0,0,CommonUtils.getNavigationBarHeight(this));
        }
        Calendar cal = Calendar.getInstance();


        SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyyyy");

        // Lenient parsing lets out-of-range time fields roll over; a timeNotif of 24:30 becomes
        // 00:30 on the next day.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("ddMMyyyy HH:mm");
        sdfDateTime.setLenient(true);
        try {
            Logger.log("cal.getTime() " + cal.getTime());
            // Today's ddMMyyyy plus the stored HH:mm gives today's reminder time; a timeNotif that
            // does not parse as HH:mm ends in the catch below and no alarm is set.
            Date dateNotif = sdfDateTime.parse(sdfDate.format(cal.getTime()) + " " + settings.timeNotif);
            // The alarm is only (re)scheduled when today's reminder time is still ahead; if it has
            // passed, this launch leaves alarms as they are.
            if (dateNotif.after(cal.getTime())) {
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, TilawahTargetService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time,
                // so cancel removes the earlier alarm before the daily repeat is set again.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                manager.cancel(pendingIntent);
                Logger.log("date.getTime() " + dateNotif);
                manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, dateNotif.getTime(),
                        AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Logger.log("paused=>" + paused);
        // First case: nothing was opened before (lastOpeningPage -1, surah list not added) or the
        // container already holds a BaseFragment; the restored fragment is kept, or the surah list
        // is shown. For a fresh start with lastOpeningPage -1 this shows the surah list.
        if ((!this.surahListFragment.isAdded() && settings.lastOpeningPage == -1) || fragment instanceof BaseFragment) {
            Logger.log("CommonUtils.hasImmersive(this)=>" + CommonUtils.hasImmersive(this));
            if (fragment != null) {
                ft.replace(R.id.framelayout, fragment, fragment.getTag());
            } else {
                ft.replace(R.id.framelayout, surahListFragment, "SurahListFragment");
            }
        } else if (settings.lastReadingPage != -1 && !paused) {
            quranReaderFragment.setCurrentPage(settings.lastReadingPage);
            ft.replace(R.id.framelayout, quranReaderFragment, "QuranReaderFragment");
        } else if (settings.lastOpeningPage != -1) {
            quranReaderFragment.setCurrentPage(settings.lastOpeningPage);
            ft.replace(R.id.framelayout, quranReaderFragment, "QuranReaderFragment");
        }
        Logger.log("QuranReaderFragment=>" + quranReaderFragment);
        // If no branch matched, the transaction is committed with only its animations set and the
        // container stays as it is.
        ft.commit();
        // Shows the bars first so the new fragment appears with its toolbar, closes the drawer,
        // and reuses a tagged ReportFragment if the manager still holds one.
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowNavBar();
                mDrawerLayout.closeDrawer(Gravity.START);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom,
                        R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom);
                reportFragment = getSupportFragmentManager().findFragmentByTag("ReportFragment") == null ? ReportFragment.getInstance() : (ReportFragment) getSupportFragmentManager().findFragmentByTag("ReportFragment");
                ft.replace(R.id.framelayout, reportFragment, "ReportFragment");
                // Added to the back stack so Back returns to the previous fragment through
                // super.onBackPressed.
                ft.addToBackStack("reportFragment");
                ft.commit();
            }
        });

        // Second entry point to the same report screen, with the same transaction as the report
        // layout.
        report2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowNavBar();
                mDrawerLayout.closeDrawer(Gravity.START);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom,
                        R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom);
                reportFragment = getSupportFragmentManager().findFragmentByTag("ReportFragment") == null ? ReportFragment.getInstance() : (ReportFragment) getSupportFragmentManager().findFragmentByTag("ReportFragment");
                ft.replace(R.id.framelayout, reportFragment, "ReportFragment");
                ft.addToBackStack("reportFragment");
                ft.commit();
            }
        });

        // Opens the bookmark list, reusing the tagged instance if present, and puts it on the back
        // stack.
        bookmarkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowNavBar();
                mDrawerLayout.closeDrawer(Gravity.START);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom,
                        R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom);
                bookmarkListFragment = getSupportFragmentManager().findFragmentByTag("BookmarkListFragment") == null ? BookmarkListFragment.getInstance() : (BookmarkListFragment) getSupportFragmentManager().findFragmentByTag("BookmarkListFragment");
                ft.replace(R.id.framelayout, bookmarkListFragment, "BookmarkListFragment");
                ft.addToBackStack("bookmarkListFragment");
                ft.commit();
            }
        });
        // The surah list is not put on the back stack; it is only swapped in when not already
        // visible, otherwise an empty transaction is committed.
        listSurahTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowNavBar();
                mDrawerLayout.closeDrawer(Gravity.START);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom,
                        R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom);
                surahListFragment = getSupportFragmentManager().findFragmentByTag("SurahListFragment") == null ? SurahListFragment.getInstance() : (SurahListFragment) getSupportFragmentManager().findFragmentByTag("SurahListFragment");
                if (!surahListFragment.isVisible()) {
                    ft.replace(R.id.framelayout, surahListFragment, "SurahListFragment");
                }
                ft.commit();
            }
        });
        // Opens the juz download screen on the back stack, reusing the tagged instance if present.
        downloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowNavBar();
                mDrawerLayout.closeDrawer(Gravity.START);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom,
                        R.anim.fragment_slide_bottom,
                        R.anim.fragment_slide_out_bottom);
                downloadJuzFragment = getSupportFragmentManager().findFragmentByTag("DownloadJuzFragment") == null ? DownloadJuzFragment.getInstance() : (DownloadJuzFragment) getSupportFragmentManager().findFragmentByTag("DownloadJuzFragment");
                ft.replace(R.id.framelayout, downloadJuzFragment, "DownloadJuzFragment");
                ft.addToBackStack("DownloadJuzFragment");
                ft.commit();
            }
        });
        // The disclaimer and settings entries start separate activities instead of replacing the
        // fragment.
        disclaimerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(DreamquranActivity.this, DatasourceActivity.class);
                startActivity(intent);
            }
        });
        settingsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(DreamquranActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a user holding only the registration id; once the server confirms, the registered
     * flag is stored so both push callbacks skip later registrations.
     */
    private void registerUser(String regID) {
        ReadingReportManager reportManager = new ReadingReportManager(getApplicationContext());
        User user = new User();
        user.setRegID(regID);
        reportManager.register(user, new ReadingReportManager.ReadingReportListener() {
            @Override
            public void onUserRegistered() {
                settings.registered = true;
                DreamquranSettings.saveLocal(getApplicationContext(), "registered", settings.registered);
            }
        });
    }

    /**
     * Both storage permissions requested together in onCreate.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Reads the last eight days of remote reports for the selected profile and hands a day-by-day
     * page count to calculateTrend for the drawer header.
     */
    public void retrieveHistoryFirebase() {
        Query query;
        Calendar currentCal = Calendar.getInstance();
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTime(currentCal.getTime());
        // Range keys are yyyyMMdd strings of today and seven days back; since these are
        // equal-length digit strings, orderByKey with startAt and endAt selects exactly those
        // days, both ends included.
        int endDate = Integer.parseInt(sdf.format(currentCal.getTime()));
        currentCal.add(Calendar.DAY_OF_MONTH, -7);
        int startDate = Integer.parseInt(sdf.format(currentCal.getTime()));
        DatabaseReference reportsRef = mDatabase.getReference(settings.selectedProfile).child("reports");
        // Keeps this location synced locally so later reads can answer from the local copy.
        reportsRef.keepSynced(true);
        query = reportsRef.orderByKey().startAt(String.valueOf(startDate)).endAt(String.valueOf(endDate));
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<DailyReport> items = new ArrayList<>();
                Map<Integer, DailyReport> reportMap = new HashMap<>();
                // Each child key is one day; its page count is the number of children under it.
                // Every key in range must be numeric for parseInt.
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    DailyReport report = new DailyReport();
                    report.setDate(Integer.parseInt(data.getKey()));
                    report.setPage((int) data.getChildrenCount());
                    reportMap.put(Integer.parseInt(data.getKey()), report);
                }
                // Builds one entry for each day from seven days back to today, eight in all, so
                // days with no remote data count as 0 pages and the trend always sees a full week.
                for (int i = -7; i <= 0; i++) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, i);
                    DailyReport report = new DailyReport();
                    report.setCreatedOn(cal.getTime());
                    int dateCal = Integer.parseInt(sdf.format(cal.getTime()));
                    report.setDate(dateCal);
                    DailyReport reportData = reportMap.get(dateCal);
                    if (reportData != null) {
                        report.setPage(reportData.getPage());
                    } else {
                        report.setPage(0);
                    }
                    items.add(report);
                }
                calculateTrend(reportTextView, reportImageView, items);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Local version of the same eight-day series: a day's page count is the number of stored
     * reports for that yyyyMMdd key.
     */
    public void retrieveHistory() {
        ReadingReportManager reportManager = new ReadingReportManager(this);
        List<DailyReport> items = new ArrayList<>();
        for (int i = -7; i <= 0; i++) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, i);
            DailyReport report = new DailyReport();
            int dateCal = Integer.parseInt(sdf.format(cal.getTime()));
            report.setDate(dateCal);
            report.setPage(reportManager.findAllReportByDate(dateCal).size());
            items.add(report);
        }
        calculateTrend(reportTextView, reportImageView, items);
    }

    /**
     * Reads the action bar size from the platform attribute (index 0) and the app attribute (index
     * 1); only the app value is returned, -1 when it does not resolve, and both are logged.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        int idScaled = 0;
        int id = 0;
        int[] scaledAttr = new int[]{android.R.attr.actionBarSize, R.attr.actionBarSize};
        TypedArray a = obtainStyledAttributes(tv.data, scaledAttr);
        idScaled = a.getDimensionPixelSize(0, -1);
        id = a.getDimensionPixelSize(1, -1);
        a.recycle();
        Logger.log("DEBUG", "Height android.R.attr.: " + idScaled);
        Logger.log("DEBUG", "Height R.attr.: " + id);
        return id;
    }


    /**
     * Sets the trend label and arrow from the page series. The loop compares each entry from index
     * 1 with the next, so index 0 is never compared. Equal pairs add to checkSame; falling pairs
     * add to totalPrev (negative), rising pairs to totalNext.
     */
    public void calculateTrend(final TextView textView, final ImageView trendImageView, List<DailyReport> reports) {
        if (reports != null && !reports.isEmpty()) {
            int checkSame = 0;
            float totalPrev = 0;
            float totalNext = 0;
            // Example with pages 3,0,2,2,5,1,1,4: pairs give +2, same, +3, -4, same, +3, so
            // totalNext is 8, totalPrev -4, the sum is 4 and the trend is up. The sum always
            // equals last page minus the page at index 1.
            for (int i = 1; i < reports.size(); i++) {
                DailyReport report = reports.get(i);
                if (i + 1 < reports.size()) {
                    DailyReport nextReport = reports.get(i + 1);
                    if (report.getPage() == nextReport.getPage()) {
                        checkSame++;
                    } else {
                        if (nextReport.getPage() - report.getPage() < 0) {
                            totalPrev += nextReport.getPage() - report.getPage();
                        } else {
                            totalNext += nextReport.getPage() - report.getPage();
                        }
                    }
                }
            }
            if (checkSame < reports.size()) {
                if (totalPrev + totalNext > 0) {
                    textView.setText(getString(R.string.tilawah_trend_up));
                    trendImageView.setImageResource(R.drawable.arrows_up);
                }
                if (totalPrev + totalNext < 0) {
                    textView.setText(getString(R.string.tilawah_trend_down));
                    trendImageView.setImageResource(R.drawable.arrows_down);
                }
                if (totalPrev + totalNext == 0) {
                    textView.setText(getString(R.string.tilawah_trend_flat));
                    trendImageView.setImageResource(R.drawable.arrows_flat);
                }
            } else {
                textView.setText(getString(R.string.tilawah_trend_flat));
                trendImageView.setImageResource(R.drawable.arrows_flat);
            }
        } else {
            // A null or empty list shows the flat trend.
            textView.setText(getString(R.string.tilawah_trend_flat));
            trendImageView.setImageResource(R.drawable.arrows_flat);
        }
    }

    /**
     * From the reader, Back shows the surah list instead of popping history; from the surah list
     * it closes the activity; any other fragment gets the default back-stack pop.
     */
    @Override
    public void onBackPressed() {

        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.framelayout);
        Logger.log("fragment=>" + fragment);
        if (fragment instanceof QuranReaderFragment) {
            QuranReaderFragment quranReaderFragment = (QuranReaderFragment) fragment;
            // The reader is notified first, then replaced without a back stack entry, so a second
            // Back finishes the activity.
            quranReaderFragment.onBackPressed();
            mDrawerLayout.closeDrawer(Gravity.START);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_bottom,
                    R.anim.fragment_slide_out_bottom,
                    R.anim.fragment_slide_out_bottom,
                    R.anim.fragment_slide_bottom);
            // The surah list gets the shared toolbar before it is shown.
            surahListFragment.setToolbar(this.toolbar);
            if (!surahListFragment.isVisible()) {
                ft.replace(R.id.framelayout, surahListFragment, "SurahListFragment");
            }
            ft.commit();
        } else if (fragment instanceof SurahListFragment) {
            finish();

        } else {
            super.onBackPressed();

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after state restore so the toggle icon matches whether the drawer came back open or
        // closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must hear configuration changes to redraw its icon.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * paused is always stored as true, which onCreate reads to tell a recreation from a fresh
     * start.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("navigationShow", navigationShow);
        outState.putBoolean("paused", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Slides the toolbar up and hides system bars. navigationShow is cleared before the flags are
     * set so the insets listener below sees the hidden state.
     */
    public void onHideNavBar() {
        if (navigationShow) {
            if (toolbar != null) {
                toolbar.clearAnimation();
                toolbar.startAnimation(toolbarSlideUp);
            }
            navigationShow = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // In portrait, keep the layout stable on devices with a display cutout,
                // otherwise switch to immersive fullscreen.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Width smaller than height means portrait; landscape always goes fully immersive.
                if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                    // Display cutouts are reported only from API 28; below it, portrait also goes
                    // immersive.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        final WindowInsets wm = getWindow().getDecorView().getRootWindowInsets();
                        if (wm != null) {
                            // With a cutout only LAYOUT_STABLE is set, so the status bar stays
                            // visible instead of hiding behind the notch.
                            if (wm.getDisplayCutout() != null) {
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                            } else {
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
                            }
                        } else {
                            // Insets are not available before the decor view is attached. The
                            // cutout check is then made from the insets listener on the content
                            // view, and that listener stays set afterwards but acts only while the
                            // bars are hidden. Without insets it falls back to immersive.
                            contentView.setOnApplyWindowInsetsListener((view, windowInsetsCompat) -> {
                                if (navigationShow) return windowInsetsCompat;
                                if (windowInsetsCompat != null) {
                                    if (windowInsetsCompat.getDisplayCutout() != null) {
                                        getWindow().getDecorView().setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                                    } else {
                                        getWindow().getDecorView().setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
                                    }
                                }else{
                                    getWindow().getDecorView().setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
                                }
                                return windowInsetsCompat;
                            });
                        }
                    } else {
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        );
                    }
                }else{
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    );
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Between API 11 and 20 the same immersive flags are set without any cutout check.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            }
        }
    }

    /**
     * Slides the toolbar back down and brings the system bars back.
     */
    public void onShowNavBar() {
        if (!navigationShow) {
            if (toolbar != null) {
                toolbar.clearAnimation();
                toolbar.startAnimation(toolbarSlideDown);
                navigationShow = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 only LAYOUT_STABLE is set, which clears the fullscreen and immersive
                // flags set by onHideNavBar.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
    }

    @Override
    protected void onResume() {
        // Observers are registered here, not in onCreate, so they are attached again on each
        // resume; onPause removes the animation observer and the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(dreaquranReceiver, new IntentFilter("DREAMQURAN_RECEIVER"));
        animationViewModel.getAnimationLiveData().observe(this, showNav -> {
            Log.d("ANIMATION", "" + showNav);
            if (showNav) {
                onShowNavBar();
            } else {
                onHideNavBar();
            }
        });
        // The purchase check runs on every resume: purchased is reset to false, set true if either
        // subscription appears in the inventory, and stored; the drawer reads it to choose remote
        // history.
        iabViewModel.queryInventoryAsync().observe(this, inventory -> {
            settings.purchased = false;
            if (inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription") != null || inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.monthly") != null) {
                settings.purchased = true;
            }
            DreamquranSettings.saveLocal(getApplicationContext(), "purchased", settings.purchased);
        });
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Purchase sync is disposed both here and in onDestroy; the receiver and animation
        // observer are removed to match their registration in onResume.
        SyncPurchaseUtil.dispose();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dreaquranReceiver);
        animationViewModel.getAnimationLiveData().removeObservers(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SyncPurchaseUtil.dispose();
        super.onDestroy();
    }

    /**
     * Lets other components show or hide the bars by local broadcast; the intent must carry
     * extras, and a missing show-nav value counts as false and hides them.
     */
    public class DreaquranReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getExtras().getBoolean("show-nav")) {
                    onShowNavBar();
                } else {
                    onHideNavBar();
                }
            }
        }
    }


    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Copies remote bookmark events into local SQLite storage; the remote id is cleared before
     * each save so the stored copy carries no remote id.
     */
    ChildEventListener bookChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Logger.log("onChildAdded bookmark=>" + dataSnapshot);
            Bookmark bookmark = dataSnapshot.getValue(Bookmark.class);
            bookmark.setId(null);
            // A new remote bookmark is stored only when no local bookmark exists for that page, so
            // repeated adds give no duplicate page.
            if (bookmarkManager.getBookmarkByPage(bookmark.getPage()) == null) {
                bookmarkManager.saveToSqlite(bookmark);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Logger.log("onChildChanged=>" + dataSnapshot);
            Bookmark bookmark = dataSnapshot.getValue(Bookmark.class);
            bookmark.setId(null);
            // A changed bookmark replaces the local one for the selected profile and page: the old
            // row is deleted, then the new value is saved.
            Bookmark findBook = bookmarkManager.findBookmark(settings.selectedProfile, bookmark.getPage());
            if (findBook != null) {
                bookmarkManager.deleteFromSqlite(findBook);
            }
            bookmarkManager.saveToSqlite(bookmark);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Logger.log("onChildRemoved=>" + dataSnapshot);
            Bookmark bookmark = dataSnapshot.getValue(Bookmark.class);
            // Removing a remote bookmark deletes the local row for the same profile and page, if
            // there is one.
            Bookmark findBook = bookmarkManager.findBookmark(settings.selectedProfile, bookmark.getPage());
            if (findBook != null) {
                bookmarkManager.deleteFromSqlite(findBook);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Logger.log("onChildMoved=>" + dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Logger.log("onCancelled=>" + databaseError);
        }
    };
    /**
     * Stores each newly added remote report locally, unless a report with the same profile, date
     * and page already exists; the lookup and save run on a background thread.
     */
    ChildEventListener reportChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            new AsyncTask<Boolean, Boolean, Boolean>() {

                @Override
                protected Boolean doInBackground(Boolean... booleans) {
                    DailyReport dailyReport = dataSnapshot.getValue(DailyReport.class);
                    if(reportManager.findReport(settings.selectedProfile, dailyReport.getDate(), dailyReport.getPage()) == null) {
                        reportManager.saveToSqlite(dailyReport);
                    }
                    return true;
                }

            }.execute();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Same copy as above for a whole snapshot at once, walking every child report off the main
     * thread and skipping those already stored.
     */
    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            new AsyncTask<Boolean, Boolean, Boolean>() {

                @Override
                protected Boolean doInBackground(Boolean... booleans) {
                    for (DataSnapshot reportSnapshot : dataSnapshot.getChildren()) {
                        DailyReport dailyReport = reportSnapshot.getValue(DailyReport.class);
                        if(reportManager.findReport(settings.selectedProfile, dailyReport.getDate(), dailyReport.getPage()) == null) {
                            reportManager.saveToSqlite(dailyReport);
                        }
                    }
                    return true;
                }

            }.execute();
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };
}
