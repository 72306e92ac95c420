/*
 * Tests SettingsActivity: the language choice, the unpaid purchase answer, signing in accounts
 * that sync to Firebase under their id, and moving page images to a chosen storage folder. Sign-in
 * and folder results are delivered straight to the activity's result handling. Firebase writes are
 * checked through remote, which reads one value. After each test, the Firebase nodes written are
 * removed and the purchase flag and selected profile are restored.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ProfileManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        FirebaseUtil.getDatabaseInstance().getReference("g-42").removeValue();
        FirebaseUtil.getDatabaseInstance().getReference("g-43").removeValue();
        DreamquranSettings s = DreamquranSettings.getInstance();
        s.purchased = false;
        s.selectedProfile = "dreamquran-settings";
        // Runs after the profile is set back, so that it works from the default profile.
        DreamquranSettings.initFirebasePref();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after setup so that work posted during start-up has run before the test looks at the
     * screen.
     */
    private SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return a;
    }

    /** J13: choosing Bahasa Indonesia is kept and the next screen shows Indonesian. */
    @Test
    public void languageChoiceIsKeptAndShown() {
        SettingsActivity a = open();
        ((Spinner) a.findViewById(R.id.language_spinner)).setSelection(1);
        // Runs the spinner's selection callback, which stores "in" under "lang".
        idle();
        assertEquals("in", app.getSharedPreferences("dreamquran-settings", Context.MODE_PRIVATE).getString("lang", null));
        // A second screen reads the saved choice; its Indonesian title shows the resources were
        // loaded in that language.
        SettingsActivity next = open();
        assertEquals("Bahasa", ((TextView) next.findViewById(R.id.language_textview)).getText().toString());
        assertEquals("Pengaturan", next.getSupportActionBar().getTitle().toString());
    }

    /** J14: the purchase dialog's answer is unpaid: sync stays off and the reminder switch stays locked. */
    @Test
    public void purchaseAnswersUnpaid() {
        SettingsActivity a = open();
        a.findViewById(R.id.sync_account_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The test's purchase answer is unpaid: the dialog closes and nothing turns on.
        dialog.findViewById(R.id.yearly_textview).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(((SwitchCompat) a.findViewById(R.id.sync_switch)).isChecked());
        assertFalse(DreamquranSettings.getInstance(a).purchased);
        // While unpaid, the reminder click leaves showNotif at 1 and opens a new dialog, not the
        // purchase dialog again.
        a.findViewById(R.id.notif_view).performClick();
        assertEquals(1, DreamquranSettings.getInstance(a).showNotif);
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
    }

    /**
     * Reads one value once; the one-element array lets the anonymous listener hand it out. Returns
     * null if the listener has not fired by the end of idle, so callers poll.
     */
    private Object remote(String path) {
        Object[] seen = new Object[1];
        FirebaseUtil.getDatabaseInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                seen[0] = s.getValue();
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        idle();
        return seen[0];
    }

    private static Intent signedIn(String id) throws Exception {
        // What Google Sign-In hands back (no Google services here to run its chooser).
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"email\":\"" + id + "@example.com\","
                + "\"displayName\":\"Reader\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"x\"}"));
    }

    /** J15: a signed-in account becomes a Profile row; paid, its data goes to Firebase under its id and its settings come back. */
    @Test
    public void accountSyncsUnderProfile() throws Exception {
        DreamquranSettings.saveLocal(app, "purchased", true);
        // A preset remote recitation of 7 should come back into the local settings once the
        // account syncs.
        FirebaseUtil.getDatabaseInstance().getReference("g-42/prefs/recitation").setValue(7);
        Bookmark b = new Bookmark();
        b.setPage(50);
        // Data owned by the default "dreamquran-settings" profile is what the new account uploads.
        b.setUserId("dreamquran-settings");
        new BookmarkManager(app).saveToSqlite(b);
        DailyReport r = new DailyReport();
        r.setDate(20261217);
        r.setPage(50);
        r.setTimeConsume(3);
        r.setUserId("dreamquran-settings");
        new ReadingReportManager(app).saveToSqlite(r);
        SettingsActivity a = open();
        // Builds a Purchase through its private constructor; the order id "GPA.42" must appear
        // under profile/payment.
        Constructor<Purchase> c = Purchase.class.getDeclaredConstructor(String.class, String.class, boolean.class);
        c.setAccessible(true);
        a.purchase = c.newInstance("id.fenvibex.android.dreamquran.sync.subscription.monthly", "GPA.42", true);
        // Request code 5 with RESULT_OK and an account intent is handled as a completed sign-in.
        shadowOf(a).callOnActivityResult(5, Activity.RESULT_OK, signedIn("g-42"));
        // Each round reads up to three nodes and sleeps 20 ms, for up to 750 rounds, until the
        // reports, bookmarks and payment have all arrived.
        for (int i = 0; i < 750 && (remote("g-42/reports") == null || remote("g-42/bookmarks") == null || remote("g-42/profile/payment") == null); i++) Thread.sleep(20);
        LinearLayout rows = a.findViewById(R.id.content_account);
        assertEquals("g-42@example.com", ((TextView) rows.findViewById(R.id.sync_device_textview)).getText().toString());
        // The value is stored under reports, then the report's date, then the page, and is
        // compared as a boxed object, so 3.0 (a Double) and 50L (a Long) must match the stored
        // types exactly.
        assertEquals(3.0, remote("g-42/reports/20261217/50"));
        assertEquals(50L, remote("g-42/bookmarks/50/page"));
        assertEquals("GPA.42", remote("g-42/profile/payment"));
        assertEquals(7, DreamquranSettings.getInstance(app).recitation);

        // Adding a second account leaves g-42's row first, which the clicks below act on.
        shadowOf(a).callOnActivityResult(5, Activity.RESULT_OK, signedIn("g-43"));
        idle();
        rows.getChildAt(0).findViewById(R.id.selected_view).performClick();
        assertEquals("g-42", DreamquranSettings.getInstance(app).selectedProfile);
        // Removing the selected account drops its row and its Profile, and selection falls back to
        // "dreamquran-settings".
        rows.getChildAt(0).findViewById(R.id.ic_aremove_circle).performClick();
        assertEquals(1, rows.getChildCount());
        assertFalse(new ProfileManager(app).isProfileExist("g-42@example.com"));
        assertEquals("dreamquran-settings", DreamquranSettings.getInstance(app).selectedProfile);
    }

    /** A cancelled sign-in adds no account. */
    @Test
    public void cancelledSignInAddsNothing() {
        SettingsActivity a = open();
        // A cancelled result carrying a status must add neither a row nor a Profile.
        shadowOf(a).callOnActivityResult(5, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.content_account)).getChildCount());
        assertTrue(new ProfileManager(app).findAllProfile().isEmpty());
    }

    /** Picks the DreamQuran folder on external storage with the folder item owned, and waits for the move. */
    private void pickDreamQuranFolder() throws Exception {
        SettingsActivity a = open();
        Field f = SettingsActivity.class.getDeclaredField("managedStorage");
        f.setAccessible(true);
        // With the flag set, the storage click starts the folder picker, as the assertion below
        // checks.
        f.setBoolean(a, true);
        a.findViewById(R.id.storage_view).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // %3A is the URL encoding of ':', so the tree is primary:DreamQuran, which the tests
        // expect to be the DreamQuran folder on external storage.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADreamQuran");
        // Hands the picker's answer back to the request that started it, which starts the move
        // behind the progress dialog.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        Dialog moving = ShadowDialog.getLatestDialog();
        // Waits up to 750 × 20 ms = 15 s for the move dialog to close.
        for (int i = 0; i < 750 && moving.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** J16: with the folder item owned, the chosen folder receives the page images and is read from. */
    @Test
    public void storageFolderMovesPages() throws Exception {
        // An empty page file in the current folder is enough to show that it moves.
        File old = new File(CommonUtils.getRealDirectory(app), "DQ_001.png");
        new FileOutputStream(old).close();
        pickDreamQuranFolder();
        File chosen = new File(Environment.getExternalStorageDirectory(), "DreamQuran");
        // The base directory keeps a trailing slash.
        assertEquals(chosen.getAbsolutePath() + "/", CommonUtils.getBaseDirectory(app));
        assertTrue(new File(CommonUtils.getBaseDirectory(app), "DQ_001.png").exists());
        // The old file is gone, so the page was moved and not just copied.
        assertFalse(old.exists());
    }

    /** J16: a move that fails, a file standing where the folder should be, leaves the pages read from where they are. */
    @Test
    public void failedMoveKeepsFolder() throws Exception {
        String before = CommonUtils.getRealDirectory(app);
        new FileOutputStream(new File(before, "DQ_001.png")).close();
        // A plain file named DreamQuran takes the folder's place, so the move cannot create it and
        // fails.
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "DreamQuran")).close();
        pickDreamQuranFolder();
        // After the failed move, both the directory and the page in it are unchanged.
        assertEquals(before, CommonUtils.getRealDirectory(app));
        assertTrue(new File(before, "DQ_001.png").exists());
    }

    /** J15, paid before the inventory has answered: an added account still gets its profile. */
    @Test
    public void accountAddedBeforeInventoryAnswers() throws Exception {
        DreamquranSettings.saveLocal(app, "purchased", true);
        SettingsActivity a = open();
        // No Purchase is set here, so the inventory has not answered; one idle must still be
        // enough for the profile to be written.
        shadowOf(a).callOnActivityResult(5, Activity.RESULT_OK, signedIn("g-42"));
        idle();
        assertEquals("g-42@example.com", remote("g-42/profile/email"));
    }

    /** A cancelled folder picker moves nothing. */
    @Test
    public void cancelledPickerKeepsFolder() throws Exception {
        String before = CommonUtils.getRealDirectory(app);
        SettingsActivity a = open();
        // A cancelled result with null data must neither throw nor change the pages' directory.
        shadowOf(a).callOnActivityResult(42, Activity.RESULT_CANCELED, null);
        assertEquals(before, CommonUtils.getRealDirectory(app));
    }
}
