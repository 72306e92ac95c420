/*
 * Records reading time per date and page in the local dreamquran.db (schema version 6). For a
 * purchased account whose profile is not "dreamquran-settings", it also mirrors that time to the
 * Firebase Realtime Database under the profile's reports, date and page nodes. Unlike bookmarks,
 * sqlite always receives the full row. Queries filter by userId, which onUpgrade fills in for rows
 * saved before version 6. register sends a User to the registration server through an RxJava call
 * built by RestClient.
 */
package id.fenvibex.android.dreamquran.manager;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.fenvibex.android.dreamquran.common.ApplicationConstants;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.entity.User;
import id.fenvibex.android.dreamquran.network.APIQuranService;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.Sqlite3Manager;
import id.fenvibex.android.network.RestClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ReadingReportManager extends Sqlite3Manager {

    private FirebaseDatabase mDatabase;
    private DreamquranSettings settings;

    public ReadingReportManager(Context context) {
        super(context, "dreamquran.db", 6, DailyReport.class);
        this.mDatabase = FirebaseUtil.getDatabaseInstance();
        settings = DreamquranSettings.getInstance(context);
    }

    /**
     * In synced mode the remote node holds only the time consumed, so a second save for the same
     * date and page overwrites that value remotely.
     */
    public Object saveEntity(DailyReport object) {
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            DatabaseReference myRef = mDatabase.getReference(settings.selectedProfile);
            DatabaseReference rsRef = myRef.child("reports");
            // keepSynced makes the Firebase client keep this reports node cached locally and
            // synchronized.
            rsRef.keepSynced(true);
            rsRef.child(String.valueOf(object.getDate())).child(String.valueOf(object.getPage())).setValue(object.getTimeConsume());
        }
        return super.saveEntity(object);

    }

    /**
     * Deletes the selected profile's whole reports node remotely; local rows stay.
     */
    public void removeAll() {
        DatabaseReference myRef = mDatabase.getReference(settings.selectedProfile);
        DatabaseReference rsRef = myRef.child("reports");
        rsRef.removeValue();
    }

    public Object saveToSqlite(DailyReport object) {
        return super.saveEntity(object);
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        Logger.log("SQLiteDatabase onUpgrade from version " + oldVersion + " to " + newVersion);
        settings = DreamquranSettings.getInstance(context);
        // Version 6 stamps every existing report with the currently selected profile; any other
        // version change only logs.
        if (newVersion == 6) {
            //need upgrade for daily report
            List<DailyReport> listAllReport = findAllReports();
            for (DailyReport rs : listAllReport) {
                rs.setUserId(settings.selectedProfile);
                super.updateEntity(rs);
            }
        }
    }

    private void copyFile(String from, String namaFile, String to) {
        try {

            File file = new File(to);
            if (!file.exists()) {
                file.mkdirs();
            }
            InputStream in = new FileInputStream(from + namaFile);
            OutputStream out = new FileOutputStream(to + namaFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {

            Log.e("tag", e.getMessage());
        }
    }

    public List<DailyReport> findAllReportByDate(int date) {
        // Only the id column is fetched, so the returned reports carry ids alone.
        return queryHelper(new String[]{"id"}, "userId=? and date=" + date, new String[]{settings.selectedProfile});
    }

    public List<DailyReport> findAllReportByDateRange(int dateStart, int dateEnd) {
        // The start date is exclusive and the end date inclusive: dateStart 10 and dateEnd 17
        // return dates 11 through 17.
        return queryHelper(allColums(), "userId=? and date>" + dateStart + " and date<=" + dateEnd, new String[]{settings.selectedProfile});
    }

    public List<DailyReport> findAllReports() {
        return queryHelper(allColums());
    }

    public List<DailyReport> findAllReports(String loginId) {
        return queryHelper(allColums(), "userId=?", new String[]{loginId});
    }

    public DailyReport findReport(String userId, int date, int page) {
        // Returns the first row for that user, date and page, or null.
        List<DailyReport> list = queryHelper(allColums(), "userId=? and date=" + date + " and page=" + page, new String[]{String.valueOf(userId)});
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The request runs on an io thread and the listener is called on the main thread, only on
     * success. Failures are logged.
     */
    public void register(User user, final ReadingReportListener listener) {
        APIQuranService apiService =
                RestClient.raw(APIQuranService.class);

        apiService.register(ApplicationConstants.REGISTER_SERVER, user)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The response body is only logged; the listener receives nothing from it.
                    String resultString = result.body();
                    Logger.log("resultString=>" + resultString);
                    if (listener != null) {
                        listener.onUserRegistered();
                    }
                }, throwable -> Logger.log("register failed=>" + throwable));
    }

    public interface ReadingReportListener {
        void onUserRegistered();
    }
}
