/*
 * Provides the settings screen: interface language, the daily reading reminder's time and page
 * target, cloud sync of bookmarks and reading reports across Google accounts (gated by a
 * purchase), and moving the data folder to a folder the user picks. onCreate wires the controls
 * and queries the billing inventory, which tells which SKUs are owned and fills the price lists
 * the purchase dialog shows. It also lists stored profiles as selectable account rows. State is
 * shared through fields: the last owned purchase, the parallel SKU and price lists, the selected
 * profile and its row, and the settings singleton, whose changes are written with saveLocal.
 * Signing in or selecting an account makes it the selected profile; when sync is purchased, local
 * data is uploaded, but only into remote nodes that are empty. Picking a folder writes the path
 * keys to shared preferences, then moves the old folder in a background task behind a blocking
 * progress dialog.
 */
package id.fenvibex.android.dreamquran.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.adapter.TargetAdapter;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.entity.Profile;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ProfileManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.util.AutoStartPermissionHelper;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.util.IabResult;
import id.fenvibex.android.dreamquran.util.LocaleHelper;
import id.fenvibex.android.dreamquran.util.Purchase;
import id.fenvibex.android.dreamquran.util.SkuDetails;
import id.fenvibex.android.dreamquran.viewmodel.IabViewModel;
import id.fenvibex.android.dreamquran.worker.NotificationTilawahWorker;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate registers this
 * activity as the Google API client's failure listener; the callback body is empty, so connection
 * failures are silently ignored.
 */
public class SettingsActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request codes passed to startActivityForResult and dispatched on in onActivityResult:
     * RC_SIGN_IN returns from the Google sign-in intent, REQUEST_BUY from the billing flows, and
     * SAVE_REQUEST_CODE from the folder-tree picker.
     */
    private static final int RC_SIGN_IN = 5;
    private static final int REQUEST_BUY = 1001;
    private static final int REQUEST_READ_FILE = 2001;
    private static final int REQUEST_WRITE_FILE = 2002;
    private static final int SAVE_REQUEST_CODE = 42;
    BookmarkManager bookmarkManager;
    /**
     * Profile whose row is highlighted; it is set to null when the selected row is removed, and
     * the purchase listener then treats the user as having no account to sync.
     */
    Profile selectedProfile;
    ReadingReportManager readingReportManager;
    DreamquranSettings settings;
    /**
     * Maps each listed account's login id (the Google email) to the row's selection view returned
     * by addViewAccount. Sign-in uses it to skip emails already listed, and its size tells whether
     * a new account is the only one.
     */
    Map<String, View> viewProfiles = new HashMap<>();
    /**
     * Last owned purchase found by fetchInventory; its order id goes into the remote profile node
     * and the purchase listener checks its SKU.
     */
    Purchase purchase;
    SwitchCompat switchSync;
    GoogleApiClient mGoogleApiClient;
    IabViewModel iabViewModel;
    private TextView timeTilawahTextView;
    private View syncAccountView;
    private TextView deviceSyncInfo;
    private TextView notifTilawahInfo;
    private ProfileManager profileManager;
    private View selectedProfileView;
    private SwitchCompat switchNotif;
    private FirebaseAuth mAuth;
    private ProgressDialog progressDialog;
    private FirebaseDatabase mDatabase = FirebaseUtil.getDatabaseInstance();
    /**
     * Parallel lists filled by fetchInventory: prices.get(i) is the label shown for skus.get(i),
     * and purchase() reads both by the same index.
     */
    private List<String> prices = new ArrayList<>();
    private List<String> skus = new ArrayList<>();
    private Spinner targetTilawahSpinner;
    private TextView storagePathTextView;
    /**
     * Real path of the data folder, replaced whenever a new folder is chosen through either
     * picker.
     */
    private String quranPathDir = "";
    /**
     * Becomes true once the managed-directory item is found owned or just bought; from then on the
     * storage row opens a picker directly instead of starting a purchase flow.
     */
    private boolean managedStorage = false;
    private SwitchCompat switchDir;
    private View notifView;
    private View storageView;
    /**
     * Click handler shared by both rows of the purchase dialog. The clicked view's tag holds its
     * SKU, and the dialog's root layout carries the Dialog as its tag, so the dialog is closed
     * before the billing flow starts.
     */
    private View.OnClickListener itemPurchaseClickListener = (view) -> {
        Log.d("BUY", String.valueOf(view.getTag()));
        if (view.getParent() instanceof RelativeLayout) {
            RelativeLayout rv = (RelativeLayout) view.getParent();
            if (rv.getTag() instanceof Dialog) {
                ((Dialog) rv.getTag()).dismiss();
            }
        }
        // The observer runs when the billing flow reports back. The sync switch ends unchecked on
        // every path except a successful result whose SKU check passes.
        iabViewModel.launchSubscriptionPurchaseFlow(SettingsActivity.this, String.valueOf(view.getTag()), REQUEST_BUY)
                .observe(SettingsActivity.this, m -> {
                    IabResult result = (IabResult) m.get("result");
                    if (result != null) {
                        if (result.isSuccess()) {
                            // The SKU compared here is read from the purchase field as
                            // fetchInventory last set it, not from the result of this flow.
                            if (purchase.getSku().equals("id.fenvibex.android.dreamquran.sync.subscription") ||
                                    purchase.getSku().equals("id.fenvibex.android.dreamquran.sync.subscription.monthly")
                            ) {
                                switchSync.setChecked(true);
                                // The flag is kept both in memory and in local storage, so the
                                // notification controls and the upload methods, which test
                                // settings.purchased, unlock right away.
                                settings.purchased = true;
                                DreamquranSettings.saveLocal(SettingsActivity.this, "purchased", settings.purchased);
                                Logger.log("purchase.isAutoRenewing()=>" + purchase.isAutoRenewing());
                                DreamquranSettings.initFirebasePref();
                                // A real selected account gets its local bookmarks and reports
                                // uploaded wherever its remote nodes are empty; the default
                                // profile key means no account is chosen, so that case falls
                                // through to sign-in.
                                if (selectedProfile != null && !"dreamquran-settings".equals(settings.selectedProfile)) {
                                    retrieveBookmarks(selectedProfile, bookmarkManager.findAllBookmarks(settings.selectedProfile));
                                    retrieveReports(selectedProfile, readingReportManager.findAllReports(settings.selectedProfile));

                                } else {
                                    // With no listed accounts the user goes straight to sign-in;
                                    // clearing the default account first makes the account chooser
                                    // appear instead of reusing the last account.
                                    if (viewProfiles.size() == 0) {
                                        mGoogleApiClient.clearDefaultAccountAndReconnect().setResultCallback(status -> {
                                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                                            startActivityForResult(signInIntent, RC_SIGN_IN);

                                        });
                                    }
                                }
                            } else {
                                switchSync.setChecked(false);
                            }
                        } else {
                            switchSync.setChecked(false);
                        }

                    } else {
                        switchSync.setChecked(false);
                    }
                });
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // The status bar color can only be set from API 21 up; older devices keep the theme's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.color_statusbar));
        }
        // The layout must be set before any of the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_settings);
        // The billing view model has to exist before fetchInventory runs a few lines below,
        // because that method observes its inventory query.
        iabViewModel = ViewModelProviders.of(this).get(IabViewModel.class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The settings singleton holds the in-memory values (language, purchased flag,
        // notification time and target, selected profile) that the listeners read and change; each
        // change is also written with saveLocal.
        settings = DreamquranSettings.getInstance(this);
        profileManager = new ProfileManager(this);
        readingReportManager = new ReadingReportManager(this);
        bookmarkManager = new BookmarkManager(this);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_settings));
        TextView tv = findViewById(R.id.language_textview);
        TextView deviceSync = findViewById(R.id.sync_device_textview);
        TextView targetTextView = findViewById(R.id.target_tilawah_textview);
        TextView addAccount = findViewById(R.id.add_account_textview);
        View addAccountView = findViewById(R.id.add_account_view);
        deviceSyncInfo = findViewById(R.id.info_account_sync);
        notifTilawahInfo = findViewById(R.id.info_tilawah_notif);
        syncAccountView = findViewById(R.id.sync_account_view);
        switchSync = findViewById(R.id.sync_switch);
        switchNotif = findViewById(R.id.notif_switch);
        switchDir = findViewById(R.id.dir_switch);
        timeTilawahTextView = findViewById(R.id.time_tilawah_textview);
        storagePathTextView = findViewById(R.id.info_storage_path);
        notifView = findViewById(R.id.notif_view);
        storageView = findViewById(R.id.storage_view);
        targetTilawahSpinner = findViewById(R.id.target_tilawah_edittext);
        Spinner spinner = findViewById(R.id.language_spinner);
        spinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.orange_list), PorterDuff.Mode.SRC_ATOP);
        deviceSyncInfo.setEnabled(false);
        quranPathDir = CommonUtils.getRealDirectory(this);
        // showNotif is stored as an int: 1 shows the switch on, and any other value shows it off.
        switchNotif.setChecked(settings.showNotif == 1);
        // Owned items are queried early so the sync and storage switches and the price lists are
        // ready before the user taps; the answer arrives asynchronously through LiveData.
        fetchInventory();
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("English");
        spinnerArray.add("Bahasa Indonesia");
        // Maps a language code to its spinner position, matching the order of spinnerArray: "en"
        // is English at 0 and "in" is Indonesian at 1. Adding a language means adding it to both.
        Map<String, Integer> langs = new HashMap<>();
        langs.put("en", 0);
        langs.put("in", 1);


        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.item_lang_spinner, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.item_lang_spinner);
        TargetAdapter targetAdapter = new TargetAdapter(this);
        targetTilawahSpinner.setAdapter(targetAdapter);
        spinner.setAdapter(spinnerArrayAdapter);
        // The current locale string resource picks the starting item, so it must be a key of
        // langs, because the Integer returned by get is unboxed.
        spinner.setSelection(langs.get(getString(R.string.locale)));
        // The adapter turns the saved target page value into a row index for the initial
        // selection.
        targetTilawahSpinner.setSelection(targetAdapter.getIndexFromPage(settings.targetNotif));
        deviceSyncInfo.setText(getString(R.string.info_account_sync));
        timeTilawahTextView.setText(getString(R.string.label_time, settings.timeNotif));
        notifTilawahInfo.setText(R.string.info_notif_switch);
        storagePathTextView.setText(R.string.info_managed_dir);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Add-account row: it forces the account chooser, and the chosen account is handled in
        // onActivityResult under RC_SIGN_IN.
        addAccountView.setOnClickListener((v) -> {
            mGoogleApiClient.clearDefaultAccountAndReconnect().setResultCallback(status -> {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);

            });
        });

        // Acts only when the click turned the switch on and the folder feature is not yet owned;
        // turning it off does nothing here, and once the feature is owned the switch is disabled.
        switchDir.setOnClickListener((v) -> {
            if (switchDir.isChecked() && !managedStorage) {
                iabViewModel.launchPurchaseFlow(this, "id.fenvibex.android.dreamquran.managed.directory", REQUEST_BUY)
                        .observe(SettingsActivity.this, m -> {
                            IabResult result = (IabResult) m.get("result");
                            Log.d("SKU_MANAGED_DIRECTORY", "result " + result);
                            if (result != null) {
                                // A response code of 7 is handled the same way as success, so the
                                // picker opens and the feature unlocks.
                                if (result.isSuccess() || result.getResponse() == 7) {
                                    // The document-tree picker needs API 21; older devices get the
                                    // file-system chooser instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        storageAccessFramework();
                                    } else {
                                        fileChooser();
                                    }
                                    managedStorage = true;
                                    switchDir.setChecked(true);
                                    // Disabling the switch after checking it keeps the feature
                                    // from being turned off again from the UI.
                                    switchDir.setEnabled(false);
                                } else {
                                    switchDir.setChecked(false);
                                }
                            } else {
                                switchDir.setChecked(false);
                            }
                        });
            }
        });
        // Storage row: once the feature is owned it just reopens a picker to choose another
        // folder; otherwise it runs the same purchase flow as the switch.
        storageView.setOnClickListener((v) -> {
            if (managedStorage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    storageAccessFramework();
                } else {
                    fileChooser();
                }
            } else {
                iabViewModel.launchPurchaseFlow(this, "id.fenvibex.android.dreamquran.managed.directory", REQUEST_BUY)
                        .observe(SettingsActivity.this, m -> {
                            IabResult result = (IabResult) m.get("result");
                            if (result != null) {
                                if (result.isSuccess() || result.getResponse() == 7) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        storageAccessFramework();
                                    } else {
                                        fileChooser();
                                    }
                                    managedStorage = true;
                                    switchDir.setChecked(true);
                                    switchDir.setEnabled(false);
                                } else {
                                    switchDir.setChecked(false);
                                }
                            } else {
                                switchDir.setChecked(false);
                            }
                        });
            }
        });

        // Tapping the sync row logs an analytics screen event and opens the purchase dialog;
        // fetchInventory removes this listener once a sync SKU is found owned.
        syncAccountView.setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "Settings ~ Purchase");
            bundle.putString("title", "Purchase");
            bundle.putString("action", "Sync");
            bundle.putString("category", "Settings");

            FirebaseAnalytics.getInstance(v.getContext()).logEvent("screen", bundle);

            purchase();
        });

        //noinspection Convert2Lambda
        switchSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch has already toggled when onClick runs. Only turning it on without a
                // purchase opens the dialog; cancelling that dialog unchecks it again. Turning it
                // off does nothing else.
                if (switchSync.isChecked() && !settings.purchased) {
                    Bundle bundle = new Bundle();
                    bundle.putString("screen_name", "Settings ~ Purchase");
                    bundle.putString("title", "Purchase");
                    bundle.putString("action", "Sync");
                    bundle.putString("category", "Settings");

                    FirebaseAnalytics.getInstance(view.getContext()).logEvent("screen", bundle);

                    purchase();
                }
            }
        });

        //noinspection Convert2Lambda
        switchNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a purchase the tap opens the purchase dialog, and the choice is not
                // saved.
                if (!settings.purchased) {
                    Bundle bundle = new Bundle();
                    bundle.putString("screen_name", "Settings ~ Purchase");
                    bundle.putString("title", "Purchase");
                    bundle.putString("action", "Notif");
                    bundle.putString("category", "Settings");

                    FirebaseAnalytics.getInstance(view.getContext()).logEvent("screen", bundle);

                    purchase();
                } else {
                    // Because the switch has already toggled, its new state is the value that gets
                    // saved.
                    if (switchNotif.isChecked()) {
                        settings.showNotif = 1;
                    } else {
                        settings.showNotif = 0;
                    }
                    DreamquranSettings.saveLocal(view.getContext(), "tilawah-show-notif", settings.showNotif);
                }

            }
        });

        // A click on the row toggles the switch itself and saves the new value, with the same
        // purchase gate as the switch.
        notifView.setOnClickListener((view) -> {
            if (!settings.purchased) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "Settings ~ Purchase");
                bundle.putString("title", "Purchase");
                bundle.putString("action", "Notif");
                bundle.putString("category", "Settings");

                FirebaseAnalytics.getInstance(view.getContext()).logEvent("screen", bundle);

                purchase();
            } else {

                if (switchNotif.isChecked()) {
                    switchNotif.setChecked(false);
                    settings.showNotif = 0;
                } else {
                    switchNotif.setChecked(true);
                    settings.showNotif = 1;
                }

                DreamquranSettings.saveLocal(view.getContext(), "tilawah-show-notif", settings.showNotif);
            }
        });
        //noinspection ConstantConditions
        for (Profile profile : profileManager.findAllProfile()) {
            if (settings.selectedProfile.equals(profile.getUserId())) {
                viewProfiles.put(profile.getLoginId(), addViewAccount(profile, true));
            } else {
                viewProfiles.put(profile.getLoginId(), addViewAccount(profile, false));
            }
        }

        // Tapping the label opens the spinner's dropdown.
        targetTextView.setOnClickListener((v) -> {
            targetTilawahSpinner.performClick();
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Maps the position back to a language code by searching langs; a position with no
                // entry falls back to "en". Example: position 1 finds "in".
                Log.d("position", "" + position);
                String selectedLang = "en";
                for (String s : langs.keySet()) {
                    Integer key = langs.get(s);
                    if (key != null && key == position) {
                        selectedLang = s;
                        break;
                    }
                }

                // The comparison is made before overwriting, so the code below still knows whether
                // the language actually changed.
                boolean sameLang = settings.lang.equals(selectedLang);
                settings.lang = selectedLang;
                DreamquranSettings.saveLocal(SettingsActivity.this, "lang", settings.lang);

                Log.d("Settings", "settings.lang=>" + settings.lang);

                // After the locale is set, each visible label is re-read from resources in place,
                // so it is right even when no recreate follows.
                LocaleHelper.setLocale(SettingsActivity.this, selectedLang);
                Resources resources = getResources();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(resources.getString(R.string.menu_settings));
                }
                toolbar.setTitle(resources.getString(R.string.menu_settings));
                tv.setText(resources.getString(R.string.label_language));
                deviceSync.setText(resources.getString(R.string.label_multiple_sync_device));
                timeTilawahTextView.setText(resources.getString(R.string.label_time, settings.timeNotif));
                targetTextView.setText(resources.getString(R.string.label_target));
                deviceSyncInfo.setText(resources.getString(R.string.info_account_sync));
                notifTilawahInfo.setText(resources.getString(R.string.info_notif_switch));
                addAccount.setText(resources.getString(R.string.label_add_account));
                // Queries the inventory again, which clears and rebuilds the price lists.
                fetchInventory();
                // recreate() runs only on a real change, so reselecting the saved language only
                // refreshes the labels.
                if (!sameLang) {
                    recreate();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The auto-start prompt shows only where the helper reports such a permission and the
        // saved choice is "later"; otherwise the time picker opens at once.
        timeTilawahTextView.setOnClickListener((v) -> {
            if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this) && "later".equals(settings.autoPermisionEnable)
            ) {
                RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.popup_autostart_list, null);
                view.setGravity(Gravity.CENTER);
                Dialog dialog = CommonUtils.buildDialog(this)
                        .setView(view)
                        .show();
                // The popup reuses the yearly and monthly text ids for its allow and later
                // buttons.
                TextView permission_allow = view.findViewById(R.id.yearly_textview);
                TextView permission_later = view.findViewById(R.id.montly_textview);
                // Allow opens the permission screen and saves "allow", so the prompt's condition
                // no longer holds on later taps, then continues to the time picker.
                permission_allow.setOnClickListener((c) -> {
                    AutoStartPermissionHelper.getInstance().getAutoStartPermission(this);
                    DreamquranSettings.saveLocal(this, "auto-start-permission", "allow");
                    dialog.dismiss();
                    showTimePicker(v);
                });
                // Later closes the prompt without opening the picker; the saved value stays
                // "later", so the prompt shows again on the next tap.
                permission_later.setOnClickListener((c) -> {
                    DreamquranSettings.saveLocal(this, "auto-start-permission", "later");
                    dialog.dismiss();
                });
                view.setTag(dialog);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
            } else {
                showTimePicker(v);
            }

        });

        targetTilawahSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                TargetAdapter targetAdapter = (TargetAdapter) adapterView.getAdapter();
                JSONObject data = targetAdapter.getItem(position);
                // optInt yields 0 when the chosen row has no "page" key.
                settings.targetNotif = data.optInt("page");
                // The value is saved only when the event passes a row view; the in-memory target
                // changes either way.
                if (view != null) {
                    DreamquranSettings.saveLocal(view.getContext(), "tilawah-target-notif", settings.targetNotif);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Opens a 24-hour time picker at the saved reminder time. When a time is set, it saves the
     * time, updates the label, and reschedules the daily reminder work so its first run falls on
     * the next occurrence of that time.
     */
    public void showTimePicker(View view) {
        SimpleDateFormat sdf_d = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy HH:mm", Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        try {
            // The saved "HH:mm" is joined to today's date so it parses into a full date; for
            // example "06:05" gives hour 6 and minute 5. If parsing fails, the picker starts at
            // the current time.
            cal.setTime(sdf.parse(String.format("%s %s", sdf_d.format(cal.getTime()), settings.timeNotif)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(), (timePicker, h, m) -> {
            // Hours and minutes are zero-padded to two digits, so 7 and 5 become "07:05", the same
            // format the parse above and below expects.
            settings.timeNotif = CommonUtils.leftPad(h + "", 2, "0") + ":" + CommonUtils.leftPad(m + "", 2, "0");
            DreamquranSettings.saveLocal(view.getContext(), "tilawah-time-notif", settings.timeNotif);
            timeTilawahTextView.setText(getString(R.string.label_time, settings.timeNotif));

            Calendar currentCal = Calendar.getInstance();
            sdf.setLenient(true);
            try {
                Date t = sdf.parse(sdf_d.format(currentCal.getTime()) + " " + settings.timeNotif);
                Log.d("SCHEDULE", t.getTime() + "");
                // The delay is the distance between the chosen time today and now. Choosing 21:30
                // at 20:00 gives 5,400,000 ms. A time that has already passed today first comes
                // tomorrow.
                long dif = t.getTime() - currentCal.getTimeInMillis();
                if (dif < 0) dif += TimeUnit.DAYS.toMillis(1);
                // The request repeats once a day; its initial delay lines the first run up with
                // the chosen time.
                PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(NotificationTilawahWorker.class, 1, TimeUnit.DAYS)
                        .setInitialDelay(dif, TimeUnit.MILLISECONDS)
                        .build();
                if (getApplicationContext() != null) {
                    // Cancelling all of the app's work before enqueueing leaves a single reminder
                    // schedule instead of one per change; it also cancels any other work the app
                    // has queued.
                    WorkManager.getInstance(getApplicationContext()).cancelAllWork();
                    WorkManager.getInstance(getApplicationContext()).enqueue(periodicWork);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }, hour, minute, true);// 24 hour time
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale from LocaleHelper is applied to the base context before anything reads
        // resources, so strings load in the chosen language, including after recreate().
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * For lower android
     */
    private void fileChooser() {
        // The chooser runs in directory mode and allows custom paths and new folders.
        StorageChooser chooser = new StorageChooser.Builder()
                .withActivity(SettingsActivity.this)
                .withFragmentManager(getFragmentManager())
                .withMemoryBar(false)
                .allowCustomPath(true)
                .setType("dir")
                .actionSave(true)
                .allowAddFolder(true)
                .withPreference(getSharedPreferences("dreamquran-settings", MODE_PRIVATE))
                .build();

        // Show the chooser dialog
        chooser.show();

        // get path that the user has chosen
        chooser.setOnSelectListener(path -> {
            // Both the display path key and the real path key get the chosen folder with a
            // trailing slash, committed synchronously before the move starts.
            SharedPreferences sharedPreferences = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
            sharedPreferences.edit().putString(CommonUtils.CACHE_PATH_KEY, path + "/").putString(CommonUtils.CACHE_REAL_PATH_KEY, path + "/").commit();
            quranPathDir = path;
            File source = new File(CommonUtils.getRealDirectory(SettingsActivity.this));
            File target = new File(path + "/");
            // Constructing the task shows the blocking progress dialog; execute then moves the old
            // folder into the chosen one on a background thread.
            MovingFilesTask movingFilesTask = new MovingFilesTask(source, target);
            movingFilesTask.execute();
        });
    }

    /**
     * Opens the system folder-tree picker, starting at the base data directory; the chosen tree
     * comes back under SAVE_REQUEST_CODE.
     */
    private void storageAccessFramework() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        File source = new File(CommonUtils.getBaseDirectory(SettingsActivity.this));
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.fromFile(source));
        startActivityForResult(intent, SAVE_REQUEST_CODE);
    }

    /**
     * Queries owned items and SKU details, then updates the sync switch, the storage switch, the
     * purchase field and the price lists. It runs from onCreate and again on every language
     * selection.
     */
    private void fetchInventory() {
        iabViewModel.queryInventoryAsync().observe(this, inventory -> {

            // The four sync SKUs are checked in order and the first owned one wins. Only the two
            // monthly SKUs set settings.purchased here; the other two only check the switch and
            // drop the sync row's click listener.
            if (inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription") != null) {
                purchase = inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription");
                switchSync.setChecked(true);
                syncAccountView.setOnClickListener(null);
            } else if (inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.1") != null) {
                purchase = inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.1");
                switchSync.setChecked(true);
                syncAccountView.setOnClickListener(null);
            } else if (inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.monthly") != null) {
                purchase = inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.monthly");
                settings.purchased = true;
                switchSync.setChecked(true);
                syncAccountView.setOnClickListener(null);
            } else if (inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.monthly.1") != null) {
                purchase = inventory.getPurchase("id.fenvibex.android.dreamquran.sync.subscription.monthly.1");
                settings.purchased = true;
                switchSync.setChecked(true);
                syncAccountView.setOnClickListener(null);
            } else {
                // No sync SKU is owned, so the switch is off and the sync info text is enabled.
                switchSync.setChecked(false);
                deviceSyncInfo.setEnabled(true);
            }

            // This check runs after the sync SKUs, so an owned managed-directory item replaces any
            // sync purchase in the purchase field.
            if (inventory.getPurchase("id.fenvibex.android.dreamquran.managed.directory") != null) {
                purchase = inventory.getPurchase("id.fenvibex.android.dreamquran.managed.directory");
                managedStorage = true;
                switchDir.setChecked(true);
                switchDir.setEnabled(false);
            }

            // Persists the flag whether it was set above or carried over from earlier.
            DreamquranSettings.saveLocal(this, "purchased", settings.purchased);

            // The lists are cleared first because this method runs again on every language
            // selection; otherwise each run would append duplicates.
            prices.clear();
            skus.clear();

            SkuDetails det = inventory.getSkuDetails("id.fenvibex.android.dreamquran.sync.subscription.1");
            SkuDetails mon = inventory.getSkuDetails("id.fenvibex.android.dreamquran.sync.subscription.monthly.1");
            SkuDetails skuDetails = inventory.getSkuDetails("id.fenvibex.android.dreamquran.managed.directory");

            // The lists stay parallel and keep this order. With all three details present they
            // hold the .1 sync SKU at 0, the monthly .1 SKU at 1 and the managed-directory SKU at
            // 2; purchase() shows entries 0 and 1.
            if (det != null) {
                Logger.log("details:" + det);

                prices.add(det.getPrice() + " - " + det.getTitle());
                skus.add("id.fenvibex.android.dreamquran.sync.subscription.1");
            }
            if (mon != null) {
                Logger.log("details:" + mon);

                prices.add(mon.getPrice() + " - " + mon.getTitle());
                skus.add("id.fenvibex.android.dreamquran.sync.subscription.monthly.1");
            }
            if (skuDetails != null) {
                Logger.log("details:" + skuDetails);

                prices.add(skuDetails.getPrice() + " - " + skuDetails.getTitle());
                skus.add("id.fenvibex.android.dreamquran.managed.directory");
            }

            // With no SKU details at all nothing can be bought, so the sync row is hidden.
            if (det == null && mon == null && skuDetails == null) {
                syncAccountView.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Shows the purchase dialog from the first two entries of the parallel lists: the first goes
     * on the yearly row and the second on the monthly row. Nothing appears while the lists are
     * empty, such as before the inventory query has answered.
     */
    private void purchase() {
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.popup_purhase_list, null);

        view.setGravity(Gravity.CENTER);
        if (skus != null && !skus.isEmpty()) {
            TextView yearly = view.findViewById(R.id.yearly_textview);
            TextView montly = view.findViewById(R.id.montly_textview);
            yearly.setTag(skus.get(0));
            yearly.setText(prices.get(0));
            montly.setTag(skus.get(1));
            montly.setText(prices.get(1));

            yearly.setOnClickListener(itemPurchaseClickListener);
            montly.setOnClickListener(itemPurchaseClickListener);

            // Cancelling the dialog unchecks the sync switch, undoing the toggle that opened it.
            Dialog dialog = CommonUtils.buildDialog(this).setOnCancelListener(dialog1 -> switchSync.setChecked(false)).setView(view).show();
            view.setTag(dialog);// lets the item click listener dismiss the dialog
            if (dialog.getWindow() != null) {
                // The transparent window background lets the inflated layout define how the dialog
                // looks.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A move may still be running with its progress dialog showing; dismissing the dialog here
        // keeps its window from outliving the activity.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Exchanges a Google ID token for a Firebase credential and signs in with it; success only
     * logs, while failure logs and shows a toast.
     */
    private void firebaseAuthWithGoogle(String tokenId) {
        Logger.log("firebaseAuthWithGoogle:" + tokenId);

        AuthCredential credential = GoogleAuthProvider.getCredential(tokenId, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.log("signInWithCredential:success");
                            mAuth.getCurrentUser();
                        } else {
                            // If sign in fails, display a message to the user.
                            Logger.log("signInWithCredential:failure" + task.getException());
                            Toast.makeText(SettingsActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Billing results are handed to the billing helper once the view model's setup LiveData
        // delivers it; the helper decides whether it owns the result.
        if (requestCode == REQUEST_BUY) {
            Log.d("onActivityResult", "onActivityResult handled by IABUtil. " + data.toString());
            iabViewModel.setup().observe(this, iabHelper -> {
                // Pass on the activity result to the helper for handling
                if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Logger.log("onActivityResult handled by IABUtil.");
                }
            });
        }
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("SETTINGS", "result.isSuccess()=>" + result.isSuccess());


            if (result.isSuccess()) {
                // Google Sign In was successful
                GoogleSignInAccount acct = result.getSignInAccount();
                // Only an email that is not already listed is added; signing in again with a
                // listed account changes nothing.
                if (viewProfiles.get(acct.getEmail()) == null) {
                    Profile profile = new Profile();
                    profile.setLoginId(acct.getEmail());
                    profile.setName(acct.getDisplayName());
                    profile.setTokenId(acct.getIdToken());
                    Logger.log("acct.getId()=" + acct.getId());
                    profile.setUserId(acct.getId());
                    // The new row is drawn as selected and becomes selectedProfile; its user id
                    // becomes the saved default profile before the profile is stored.
                    viewProfiles.put(acct.getEmail(), addViewAccount(profile, true));
                    settings.selectedProfile = profile.getUserId();
                    DreamquranSettings.saveLocal(this, "default-profile", settings.selectedProfile);
                    DreamquranSettings.initFirebasePref();
                    //noinspection ConstantConditions
                    profileManager.saveEntity(profile);

                    // For the very first account with no data of its own, the bookmarks and
                    // reports stored under the default profile key are uploaded instead, so data
                    // kept before any sign-in follows the account. Example: one account with zero
                    // own bookmarks and three default ones sends those three.
                    List<Bookmark> bookmarks = bookmarkManager.findAllBookmarks(settings.selectedProfile);
                    //noinspection ConstantConditions
                    if (bookmarks.isEmpty() && viewProfiles.size() == 1) {
                        bookmarks.clear();
                        bookmarks.addAll(bookmarkManager.findAllBookmarks("dreamquran-settings"));
                    }
                    List<DailyReport> dailyReports = readingReportManager.findAllReports(settings.selectedProfile);
                    //noinspection ConstantConditions
                    if (dailyReports.isEmpty() && viewProfiles.size() == 1) {
                        dailyReports.clear();
                        dailyReports.addAll(readingReportManager.findAllReports("dreamquran-settings"));
                    }
                    // Each of the three calls writes only when sync is purchased and the matching
                    // remote node is empty.
                    retrieveProfile(profile);
                    retrieveBookmarks(profile, bookmarks);
                    retrieveReports(profile, dailyReports);
                }
            } else {
                // Google Sign In failed
                Log.d("FAILED", String.valueOf(result.getStatus().getStatus()));
            }
        }

        if (requestCode == REQUEST_READ_FILE) {
            final int takeFlags = new Intent(Intent.ACTION_OPEN_DOCUMENT).getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            }
        }
        // A folder was picked through the document-tree picker.
        if (requestCode == SAVE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
                Log.d("Settings", "SELECT_DIR_REQUEST_CODE resultData = " + data.getData());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only the read and write bits actually granted are passed on, because
                    // requesting a persistable grant that was not given throws.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    SharedPreferences sharedPreferences = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
                    // FileUtils resolves the tree URI to a file-system path, which becomes both
                    // the move target and the real path key; the URI string is stored as well.
                    final String path = FileUtils.getPath(this, uri);
                    File source = new File(CommonUtils.getRealDirectory(SettingsActivity.this));
                    File target = new File(path + "/");
                    Log.d("getContentResolver1", getContentResolver() + "");
                    MovingFilesTask movingFilesTask = new MovingFilesTask(source, target);
                    String uriStr = uri.toString();
                    Uri.parse(uriStr);
                    // The keys are committed before the move runs; if the copy fails, the task
                    // writes the source path back into both path keys.
                    sharedPreferences.edit().putString(CommonUtils.CACHE_PATH_KEY, uri.getPath() + "/").putString(CommonUtils.CACHE_URI_KEY, uri.toString()).putString(CommonUtils.CACHE_REAL_PATH_KEY, path + "/").commit();
                    quranPathDir = path;
                    movingFilesTask.execute();
                }
            }

        }
        if (requestCode == 80) {
            Log.d("REQUEST_AUTO_PERMISSION", String.valueOf(data));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads the local list into the given profile's remote bookmarks node, only when sync is
     * purchased and a single read finds that node empty. Existing remote data is never merged or
     * overwritten.
     */
    public void retrieveBookmarks(Profile profile, final List<Bookmark> bookmarks) {

        if (settings.purchased) {
            DatabaseReference databaseReference = mDatabase.getReference(profile.getUserId()).child("bookmarks");
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Logger.log("onDataChange:" + dataSnapshot.getChildren());
                    if (!dataSnapshot.hasChildren()) {
                        if (bookmarks != null && !bookmarks.isEmpty()) {
                            for (int i = 0; i < bookmarks.size(); i++) {
                                Bookmark b = bookmarks.get(i);
                                // Each bookmark is keyed by its page, so two local bookmarks on
                                // page 12 leave one child "12", holding the later one. The ids are
                                // cleared and the user id set to the selected profile on the
                                // passed objects themselves.
                                b.setId(null);
                                b.setUserId(settings.selectedProfile);
                                databaseReference.child(String.valueOf(b.getPage())).setValue(b);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Logger.log("postComments:onCancelled error:" + databaseError.toException());
                    Toast.makeText(getApplicationContext(), "Failed to load comments.",
                            Toast.LENGTH_SHORT).show();
                }
            };
            // A single-value listener reads once and then detaches, so later remote changes do not
            // trigger uploads.
            databaseReference.addListenerForSingleValueEvent(valueEventListener);
        }
    }

    /**
     * Writes name, email and the order id of the purchase field, only when the remote profile node
     * is empty. While the inventory has not yet set the purchase field, no order id is written.
     */
    public void retrieveProfile(final Profile profile) {

        if (settings.purchased) {
            // The profile node sits at <userId>/profile, next to the bookmarks and reports nodes.
            final DatabaseReference databaseReference = mDatabase.getReference(profile.getUserId()).child("profile");
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Logger.log("onDataChange:" + dataSnapshot.getChildren());
                    if (!dataSnapshot.hasChildren()) {
                        databaseReference.child("name").setValue(profile.getName());
                        databaseReference.child("email").setValue(profile.getLoginId());
                        databaseReference.child("payment").setValue(purchase != null ? purchase.getOrderId() : null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Logger.log("postComments:onCancelled error:" + databaseError.toException());
                    Toast.makeText(getApplicationContext(), "Failed to load comments.",
                            Toast.LENGTH_SHORT).show();
                }
            };
            databaseReference.addListenerForSingleValueEvent(valueEventListener);
        }
    }

    public void retrieveReports(Profile profile, final List<DailyReport> reports) {

        Logger.log("retrieveReports!");
        if (settings.purchased) {
            // Reports are stored under <userId>/reports/<date>/<page>, with the time spent as the
            // value.
            final DatabaseReference databaseReference = mDatabase.getReference(profile.getUserId()).child("reports");
            // keepSynced keeps this node's local cache in sync with the server even while no
            // listener is attached.
            databaseReference.keepSynced(true);
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    Logger.log("onDataChange: childCount = " + dataSnapshot.getChildrenCount());

                    // The uploads run on an io-scheduler thread; the observable never emits and
                    // only carries the work. Example: a report with date D, page 5 and time 30
                    // becomes reports/D/5 = 30, and a later report with the same date and page
                    // overwrites it.
                    Observable.create(subscriber -> {
                        if (dataSnapshot.getChildrenCount() == 0 && reports != null && !reports.isEmpty()) {
                            for (int i = 0; i < reports.size(); i++) {
                                DailyReport d = reports.get(i);
                                databaseReference.child(String.valueOf(d.getDate())).child(String.valueOf(d.getPage())).setValue(d.getTimeConsume());
                                Logger.log("r.getDate()=>" + d.getDate());
                            }
                        }
                    }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Logger.log("postComments:onCancelled error:" + databaseError.toException());
                    Toast.makeText(getApplicationContext(), "Failed to load comments.",
                            Toast.LENGTH_SHORT).show();
                }
            };
            databaseReference.addListenerForSingleValueEvent(valueEventListener);
        }
    }

    /**
     * Inflates one account row, appends it to the account list and wires its remove and select
     * actions. It returns the row's selection view, which viewProfiles stores and
     * selectedProfileView is compared against.
     */
    private View addViewAccount(final Profile profile, boolean selected) {
        View vAccount = LayoutInflater.from(this).inflate(R.layout.item_list_account, null);
        TextView tv = vAccount.findViewById(R.id.sync_device_textview);
        FloatingActionButton fab = vAccount.findViewById(R.id.ic_phone);
        ImageView removeIcon = vAccount.findViewById(R.id.ic_aremove_circle);
        View selectedView = vAccount.findViewById(R.id.selected_view);
        tv.setText(profile.getLoginId());
        LinearLayout contentAccount = findViewById(R.id.content_account);
        if (selected) {
            Logger.log("settings.selectedProfile=>" + settings.selectedProfile);
            Logger.log("settings.purchased=>" + settings.purchased);
            // Any previously selected row is unmarked and its button set back to the normal color,
            // so only one row looks selected.
            if (selectedProfileView != null && selectedProfileView.isSelected()) {
                selectedProfileView.setSelected(false);
                FloatingActionButton previousFab = selectedProfileView.findViewById(R.id.ic_phone);
                previousFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(SettingsActivity.this, R.color.orange_list)));
                fab.setRippleColor(ContextCompat.getColor(SettingsActivity.this, R.color.orange_list));
            }
            if (!selectedView.equals(selectedProfileView)) {
                selectedProfileView = selectedView;
            }
            this.selectedProfile = profile;
            selectedView.setSelected(selected);
            // The selection colors are set last, so they override the ripple color set above on
            // the new row's button.
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(SettingsActivity.this, R.color.color_navigation_select)));
            fab.setRippleColor(ContextCompat.getColor(SettingsActivity.this, R.color.color_navigation_select));
        }
        // Removing deletes the stored profile, its row and its map entry. Removing the selected
        // row falls back to the default profile key and clears selectedProfile, which the purchase
        // listener reads as having no account.
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileManager.deleteEntity(profile);
                contentAccount.removeView(vAccount);
                viewProfiles.remove(profile.getLoginId());
                if (selectedView.equals(selectedProfileView)) {
                    selectedProfile = null;
                    settings.selectedProfile = "dreamquran-settings";
                    DreamquranSettings.saveLocal(view.getContext(), "default-profile", settings.selectedProfile);
                }

            }
        });
        // Clicking an unselected row uploads that profile's data wherever its remote nodes are
        // empty, highlights it, unmarks the previous row, and saves it as the default profile.
        // Clicking the already selected row does nothing.
        selectedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!view.isSelected()) {
                    view.setSelected(true);
                    retrieveProfile(profile);
                    retrieveBookmarks(profile, bookmarkManager.findAllBookmarks(profile.getUserId()));
                    retrieveReports(profile, readingReportManager.findAllReports(profile.getUserId()));
                    selectedProfile = profile;
                    fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), R.color.color_navigation_select)));
                    fab.setRippleColor(ContextCompat.getColor(view.getContext(), R.color.color_navigation_select));
                    if (selectedProfileView != null) {
                        selectedProfileView.setSelected(false);
                        FloatingActionButton previousFab = selectedProfileView.findViewById(R.id.ic_phone);
                        previousFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), R.color.orange_list)));
                        previousFab.setRippleColor(ContextCompat.getColor(view.getContext(), R.color.orange_list));
                    }

                    if (!view.equals(selectedProfileView)) {
                        selectedProfileView = view;
                    }
                    settings.selectedProfile = profile.getUserId();
                    DreamquranSettings.saveLocal(view.getContext(), "default-profile", settings.selectedProfile);
                    DreamquranSettings.initFirebasePref();
                }

            }
        });
        contentAccount.addView(vAccount);
        return selectedView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // Logs a screen event with the localized settings title each time the screen resumes.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", getString(R.string.menu_settings));

        FirebaseAnalytics.getInstance(this).logEvent("screen", bundle);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves as back.
        if (item.getItemId() == android.R.id.home) super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the data folder off the main thread. Created and executed on the main thread, it shows
     * an uncancelable progress dialog, held in the shared field, from construction until
     * onPostExecute.
     */
    private class MovingFilesTask extends AsyncTask<String, Integer, Long> {

        private File source;
        private File target;

        protected MovingFilesTask(File sourceDir, File targetDir) {
            source = sourceDir;
            target = targetDir;
            progressDialog = ProgressDialog.show(SettingsActivity.this, "",
                    "Moving. Please wait...", true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(String... strings) {
            // renameTo is tried first; when it fails, such as across storage volumes, the folder
            // is copied and then deleted.
            if (!source.renameTo(target)) {
                try {
                    FileUtils.copyDirectory(SettingsActivity.this, source, target);
                    // The source is deleted only if the copy did not throw; on IOException the
                    // source stays where it was, and the folder keys point back to it.
                    FileUtils.deleteDirectory(source);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("MOVE ERROR", e.getMessage());
                    getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString(CommonUtils.CACHE_PATH_KEY, source.getAbsolutePath() + "/").putString(CommonUtils.CACHE_REAL_PATH_KEY, source.getAbsolutePath() + "/").commit();
                }
            }
            // The result value is unused; onPostExecute only logs the target path and closes the
            // dialog.
            return 0l;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            Log.d("[" + SettingsActivity.this.getPackageName() + "]" + "basepath", target.getAbsolutePath() + "/");
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
