/*
 * Keeps reading preferences in one shared instance, loaded from a global SharedPreferences file
 * named "dreamquran-settings" and from a per-profile file whose name is stored under
 * "default-profile" in that global file. getInstance(Context) must run first, because it sets the
 * static context, purchased and selectedProfile that the Firebase and sync methods read. When
 * purchased is true and the profile is not the global file, initFirebasePref attaches to
 * <profile>/prefs. A one-shot listener there copies remote values into the instance and the
 * profile file, and a child listener writes later changes into the file only. The sync methods
 * write remotely first, then locally.
 */
package id.fenvibex.android.dreamquran.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.log.Logger;

import java.text.NumberFormat;
import java.util.Locale;

public class DreamquranSettings {
    /**
     * Refresh intervals are in milliseconds: 300000 ms is five minutes and 420000 ms is seven.
     */
    public static final int FIVE_MINUTES_REFRESH_INTERVAL = 300000;
    public static final int SEVEN_MINUTES_REFRESH_INTERVAL = 420000;
    public static final int DEFAULT_REFRESH_INTERVAL = FIVE_MINUTES_REFRESH_INTERVAL;
    /**
     * Created at class load, so the static listeners, load and the sync methods use it directly
     * without going through getInstance.
     */
    private static DreamquranSettings instance = new DreamquranSettings();

    private DreamquranSettings settings;

    public boolean isLogin = false;

    public boolean hasRead = false;

    public int notifInterval = 1;

    /**
     * Held only in memory: neither load, save nor the Firebase listeners read or write it, so it
     * starts as false whenever the class loads.
     */
    private boolean arabicNames = false;

    private String murottalUrl = "http://everyayah.com/data/Alafasy_128kbps/";

    /**
     * Like arabicNames, this is held only in memory and is not persisted by this class.
     */
    private boolean repeat = false;
    /**
     * In milliseconds; stored per profile under "refresh-interval" and also overwritten from
     * Firebase.
     */
    public int refreshInterval = DEFAULT_REFRESH_INTERVAL;
    public int recitation = 5;
    public int hasImmersive = 0;
    public int pageWidth = 1111;
    /**
     * -1 means no page has been stored; load uses -1 as the fallback for both page fields.
     */
    public int lastOpeningPage = -1;
    public int lastReadingPage = -1;
    public String lastOpeningDate = "";
    /**
     * Called only by the Firebase value listener, and only when the remote last-reading-page
     * differs from the value in memory.
     */
    public DreamquranSettingsListener listener;
    public boolean registered = false;
    /**
     * Declared as "", but getInstance(Context) reads "lang" with a null default, so after loading
     * it is null when the key was never saved.
     */
    public String lang = "";
    public String subscribed = "";
    public int showNotif = 1;
    public int targetNotif = 1;
    public String timeNotif = "16:00";
    public boolean nightMode = false;
    public String password;
    public String nim;
    public String server;
    /**
     * Names both the per-profile SharedPreferences file and the Firebase root node; while it
     * equals "dreamquran-settings" the profile is the global file itself and every remote path is
     * skipped.
     */
    public String selectedProfile = "";
    public boolean purchased = false;
    public String autoPermisionEnable = null;
    /**
     * Static and overwritten by each getInstance(Context) call; the child listener skips its local
     * write while this is null.
     */
    private static Context context;
    /**
     * Currency format for the Indonesian locale, shared by numberFormat(long).
     */
    private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
    /**
     * The <profile>/prefs node; it stays null until initFirebasePref passes its purchase and
     * profile gate.
     */
    private static DatabaseReference reportsRef;
    /**
     * Reads the remote node once. Each key present in the snapshot replaces the in-memory field
     * and the matching profile preference, keys absent remotely keep their local values, and all
     * writes land in a single commit.
     */
    private static ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Logger.log("onDataChange>" + dataSnapshot);
            // The file is chosen by selectedProfile at callback time, not at attach time.
            SharedPreferences.Editor editor = context.getSharedPreferences(instance.selectedProfile, Context.MODE_PRIVATE).edit();
            if (dataSnapshot.hasChild("recitation")) {
                instance.recitation = dataSnapshot.child("recitation").getValue(Integer.class);
                editor.putInt("recitation", instance.recitation);
            }
            if (dataSnapshot.hasChild("last-opening-page")) {
                instance.lastOpeningPage = dataSnapshot.child("last-opening-page").getValue(Integer.class);
                editor.putInt("last-opening-page", instance.lastOpeningPage);
            }
            // The value is read into a temporary first so the listener fires only when the remote
            // page differs from the one in memory. The listener runs after lastReadingPage is
            // updated, so it reads the new page.
            if (dataSnapshot.hasChild("last-reading-page")) {
                int tmp = dataSnapshot.child("last-reading-page").getValue(Integer.class);
                boolean changed = instance.lastReadingPage != tmp;
                instance.lastReadingPage = tmp;
                if (instance.listener != null && changed) {
                    instance.listener.onLastReadUpdated();
                }
                editor.putInt("last-reading-page", instance.lastReadingPage);
            }
            if (dataSnapshot.hasChild("night-mode")) {
                instance.nightMode = dataSnapshot.child("night-mode").getValue(Boolean.class);
                editor.putBoolean("night-mode", instance.nightMode);
            }
            if (dataSnapshot.hasChild("refresh-interval")) {
                instance.refreshInterval = dataSnapshot.child("refresh-interval").getValue(Integer.class);
                editor.putInt("refresh-interval", instance.refreshInterval);
            }
            // commit writes synchronously on the callback thread, so the values are on disk before
            // the method returns.
            editor.commit();
        }

        // Errors are ignored; in-memory and local values stay as loaded.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };
    /**
     * Only onChildChanged acts; added and moved children are only logged, and removals are
     * ignored.
     */
    private static ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            Logger.log("onChildAdded[" + s + "]=>" + dataSnapshot);

        }

        @Override
        @SuppressWarnings("unchecked")
        public void onChildChanged(final DataSnapshot dataSnapshot, String s) {
            Logger.log("onChildChanged[" + s + "][" + dataSnapshot.getValue().getClass() + "]=>" + dataSnapshot);
            // The gate is checked again at each event, because purchased or selectedProfile can
            // change after the listener was attached.
            if (context != null && instance.purchased && !"dreamquran-settings".equals(instance.selectedProfile)) {
                // Only the profile file changes here, under the raw Firebase key. The instance
                // fields keep their old values until load runs again, and the listener is not
                // called.
                save(context.getSharedPreferences(instance.selectedProfile, Context.MODE_PRIVATE), dataSnapshot.getKey(), dataSnapshot.getValue());
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Logger.log("onChildMoved[" + s + "]=>" + dataSnapshot);

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Returns the shared instance as it stands, without reading any preferences.
     */
    public static DreamquranSettings getInstance() {
        if (instance == null) {
            instance = new DreamquranSettings();
        }
        return instance;
    }

    /**
     * Writes by runtime type; a value of any other type, including null, writes nothing, but the
     * empty edit is still committed. Firebase whole numbers arrive as Long, so a remote 300000L is
     * stored with putInt as 300000, and a Long beyond the int range is narrowed by intValue.
     */
    private static void save(SharedPreferences pref, String key, Object val) {
        SharedPreferences.Editor editor = pref.edit();
        if (val instanceof Integer) {
            Log.d("SETTINGS", String.format(Locale.getDefault(), "%s=%s", key, val));
            editor.putInt(key, (Integer) val);
        } else if (val instanceof Long) {
            Long l = (Long) val;
            if (l != null) {
                editor.putInt(key, l.intValue());
                Log.d("SETTINGS", String.format(Locale.getDefault(), "%s=%s", key, val));
            }
        } else if (val instanceof String) {
            editor.putString(key, String.valueOf(val));
            Log.d("SETTINGS", String.format(Locale.getDefault(), "%s=%s", key, val));
        } else if (val instanceof Boolean) {
            editor.putBoolean(key, (Boolean) val);
            Log.d("SETTINGS", String.format(Locale.getDefault(), "%s=%s", key, val));
        }
        // Synchronous commit, so the value is on disk when save returns.
        editor.commit();
    }

    /**
     * The old child listener is removed and the old node's sync turned off first so that repeated
     * calls don't stack listeners on a previous profile's node. reportsRef is reassigned only when
     * the gate passes; otherwise it keeps its previous reference. keepSynced(true) keeps the node
     * cached for offline reads.
     */
    public static void initFirebasePref() {
        if (reportsRef != null) {
            reportsRef.removeEventListener(childEventListener);
            reportsRef.keepSynced(false);
        }
        if (instance.purchased && !"dreamquran-settings".equals(instance.selectedProfile)) {
            reportsRef = FirebaseUtil.getDatabaseInstance().getReference(instance.selectedProfile).child("prefs");
            reportsRef.keepSynced(true);
            // The single-value read fills the instance once from the current snapshot; the child
            // listener stays attached for later changes until the next initFirebasePref call.
            reportsRef.addListenerForSingleValueEvent(valueEventListener);
            reportsRef.addChildEventListener(childEventListener);
        }
    }

    /**
     * Formats a whole amount with the Indonesian currency format above.
     */
    public static String numberFormat(long currency) {
        return numberFormat.format(currency);
    }

    /**
     * Global keys come from the "dreamquran-settings" file, and the per-profile fields come from
     * the file named by its "default-profile" entry, which falls back to the global file itself.
     * Firebase is not attached here; initFirebasePref must be called afterwards for remote sync.
     */
    public static DreamquranSettings getInstance(Context context) {
        if (instance == null) {
            instance = new DreamquranSettings();
        }
        DreamquranSettings.context = context;
        SharedPreferences defaultPref = context.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE);
        String profile = defaultPref.getString("default-profile", "dreamquran-settings");
        instance.hasImmersive = defaultPref.getInt("hash-immersive", 0);
        instance.subscribed = defaultPref.getString("has-subscribe-topic", "");
        instance.purchased = defaultPref.getBoolean("purchased", false);
        instance.registered = defaultPref.getBoolean("registered", false);
        instance.showNotif = defaultPref.getInt("tilawah-show-notif", 1);
        instance.timeNotif = defaultPref.getString("tilawah-time-notif", "16:00");
        instance.targetNotif = defaultPref.getInt("tilawah-target-notif", 1);
        instance.lang = defaultPref.getString("lang", null);
        instance.autoPermisionEnable = defaultPref.getString("auto-start-permission", null);
        instance.lastOpeningDate = defaultPref.getString("last-opening-date", "");
        instance.pageWidth = defaultPref.getInt("page-width", 1111);
        // Set before load, so sync and the Firebase listeners address the profile that was just
        // loaded.
        instance.selectedProfile = profile;
        SharedPreferences pref = context.getSharedPreferences(profile, Context.MODE_PRIVATE);
        load(pref);
        return instance;
    }

    /**
     * All three overloads write to the global file regardless of selectedProfile, for keys that
     * are not kept per profile.
     */
    public static void saveLocal(Context context, String key, String val) {
        SharedPreferences pref = context.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE);
        save(pref, key, val);
    }

    public static void saveLocal(Context context, String key, Integer val) {
        SharedPreferences pref = context.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE);
        save(pref, key, val);
    }

    public static void saveLocal(Context context, String key, Boolean val) {
        SharedPreferences pref = context.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE);
        save(pref, key, val);
    }

    /**
     * Resolves the profile the same way as getInstance(Context) but leaves the instance untouched.
     */
    public static SharedPreferences getPrefs(Context context) {
        SharedPreferences defaultPref = context.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE);
        String profile = defaultPref.getString("default-profile", "dreamquran-settings");
        return context.getSharedPreferences(profile, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys fall back to the field defaults.
     */
    public static void load(SharedPreferences pref) {
        instance.refreshInterval = pref.getInt("refresh-interval", DreamquranSettings.FIVE_MINUTES_REFRESH_INTERVAL);
        // The listener is not notified here; only the Firebase value listener does that.
        instance.lastReadingPage = pref.getInt("last-reading-page", -1);
        instance.lastOpeningPage = pref.getInt("last-opening-page", -1);
        instance.recitation = pref.getInt("recitation", 5);
        instance.nightMode = pref.getBoolean("night-mode", false);
    }

    public static void syncRemote(final String key, Object val) {
        // Same gate as initFirebasePref; reportsRef must already have been set by it.
        if (instance.purchased && !"dreamquran-settings".equals(instance.selectedProfile)) {
            reportsRef.child(key).setValue(val);
        }
    }

    /**
     * Writes remotely first, then locally into the current profile file; only this overload skips
     * the local write when context is null.
     */
    public static void sync(Context context, String key, Integer val) {
        syncRemote(key, val);
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(instance.selectedProfile, Context.MODE_PRIVATE);
            save(pref, key, val);
        }
    }

    public static void sync(Context context, String key, Boolean val) {
        syncRemote(key, val);
        SharedPreferences pref = context.getSharedPreferences(instance.selectedProfile, Context.MODE_PRIVATE);
        save(pref, key, val);
    }

    public static void sync(Context context, String key, String val) {
        syncRemote(key, val);
        SharedPreferences pref = context.getSharedPreferences(instance.selectedProfile, Context.MODE_PRIVATE);
        save(pref, key, val);
    }

    public boolean isArabicNames() {
        return arabicNames;
    }

    public void setArabicNames(boolean arabicNames) {
        this.arabicNames = arabicNames;
    }

    public String getMurottalUrl() {
        return murottalUrl;
    }

    public void setMurottalUrl(String murottalUrl) {
        this.murottalUrl = murottalUrl;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    // =============== Interface===================/
    public interface DreamquranSettingsListener {
        /**
         * Implemented by callers that react when a changed last-read page arrives from Firebase.
         */
        void onLastReadUpdated();
    }
}
