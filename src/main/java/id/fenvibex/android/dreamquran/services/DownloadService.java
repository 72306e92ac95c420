/*
 * Downloads Quran page images in the background and reports progress through a notification and to
 * bound clients. A bound client sends a Messenger request carrying a download type, a
 * comma-separated index list and a page index. The IncomingHandler runs on the main thread; it
 * records the client's reply Messenger and forwards the bundle to ServiceHandler on a background
 * HandlerThread. ServiceHandler turns juz indices or a single page into server URLs and hands them
 * to FileCacheManager. Its per-file callback marks pages done in a shared static map, signals
 * every client and refreshes one download notification. onCreate must run first, since it builds
 * the handler, cache manager and juz list that the handlers use.
 */
package id.fenvibex.android.dreamquran.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.common.ApplicationConstants;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Juz;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.FileCacheManager;
import id.fenvibex.android.utils.JsonUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    public static final String TAG_DOWNLOAD_PAGE = "download-page";
    public static final String TAG_DOWNLOAD_JUZ = "download-juz";
    public static final String TAG_DOWNLOAD_TYPE = "download-type";
    public static final String TAG_INDEX_ARR = "index-arr";
    public static final String TAG_INDEX = "index";
    /**
     * Values of Message.what read by IncomingHandler: 1 registers the sender's replyTo and queues
     * its download request, 0 unregisters it.
     */
    public static final int CLIENT_REMOVE_BINDING = 0;
    public static final int CLIENT_REQUEST_BINDING = 1;
    /**
     * Static so the static IncomingHandler can forward work to it; each onCreate replaces it with
     * a handler on that run's new thread.
     */
    private static ServiceHandler mServiceHandler;
    private static ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Maps a page number, as a string, to whether its file has arrived. Juz requests add entries
     * as false and onLoaded sets them true. The shown code never removes entries, so progress
     * counts every page recorded while the class stays loaded.
     */
    private static ConcurrentHashMap<String,Boolean> mapDownloaded = new ConcurrentHashMap<>();
    private FileCacheManager cacheManager;
    private NotificationManager mNotificationManager;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Looper mServiceLooper;
    /**
     * Padded to three integer digits in onCreate, so page 7 becomes 007 in file names.
     */
    private NumberFormat nf = NumberFormat.getInstance(Locale.US);
    private List<Juz> sources = new ArrayList<>();
    private DreamquranSettings settings;

    @Override
    public void onCreate() {
        // ServiceHandler runs on this thread, so building and queuing requests happens off the
        // main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        nf.setMinimumIntegerDigits(3);
        settings = DreamquranSettings.getInstance(this);
        cacheManager = new FileCacheManager(this);
        cacheManager.setLimitless(true);
        cacheManager.setCacheListener(new FileCacheManager.FileLoaderListener() {
            @Override
            public void onLoaded(Object o, File f, long loaded) {
                sendToUI(true, 0, 0);
                // Juz and page requests pass the page number as an int key, which is unboxed here.
                int index = (int) o;
                mapDownloaded.put("" + index, true);
                int complete = 0;
                for (String k : mapDownloaded.keySet()) {
                    if (mapDownloaded.get(k)) {
                        complete +=1;
                    }
                }
                // With 20 pages recorded and 3 of them true, this is 3 / 20 * 100 = 15.0,
                // truncated to 15 for the notification.
                double percentage = (complete * 1.0 / mapDownloaded.size()) * 100;
                showNotification("DOWNLOAD", String.valueOf(o), (int) percentage);
            }

            @Override
            public void onProgress(Object o, long loaded) {

            }

            @Override
            public void onAllLoadComplete() {
                // The final notification is forced to 100 whatever the map holds.
                showNotification("DOWNLOAD", null, 100);
            }
        });
        sources = generateJuz();
        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        // Assigned last, after sources and cacheManager exist, because messages forwarded to this
        // handler use both.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }


    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String downloadType = bundle.getString(TAG_DOWNLOAD_TYPE);
            String indexArr = bundle.getString(TAG_INDEX_ARR);
            // Empty elements, as in "3,,4", are skipped by the juz loop below.
            String[] arr = indexArr.split(",");
            int index = bundle.getInt(TAG_INDEX, 0);
            if (TAG_DOWNLOAD_JUZ.equals(downloadType)) {
                for (int i=0;i<arr.length;i++) {
                    if (!"".equals(arr[i])) {
                        int j = Integer.parseInt(arr[i]);
                        // Each entry is a zero-based position in the list loaded from juz.json,
                        // not a juz number.
                        Juz juz = sources.get(j);
                        Logger.log("download service juz "+juz.getJuz());
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Download Juz ~ " + juz.getJuz());
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("screen", params);
                        // The end is exclusive: a juz with start 22 and end 42 queues pages 22
                        // through 41.
                        for(int k=juz.getStart();k<juz.getEnd();k++) {
                            String title = "DQ_" + nf.format(k) + ".png";
                            String url = ApplicationConstants.BASE_SERVER + "convert.php?filename=" + title + "&normalizeWidth=" + settings.pageWidth + "&page=" + k;
                            // Marking the page false before the request puts it in the percentage
                            // denominator before its file arrives.
                            mapDownloaded.put(""+k, false);
                            cacheManager.request(k, url, title);
                        }
                    }
                }
            } else if (TAG_DOWNLOAD_PAGE.equals(downloadType)) {
                // A single page uses index.php rather than convert.php, and its page number is
                // the request key.
                String title = "DQ_" + nf.format(index) + ".png";
                String url = ApplicationConstants.BASE_SERVER + "index.php?filename=" + title + "&normalizeWidth=" + settings.pageWidth + "&page=" + index;
                // No false entry is added for a single page, so onLoaded inserts it already
                // complete and it raises both the count and the total.
                cacheManager.request(index, url);
            }
            Logger.log("handleMessage=>"+msg.getData());
        }
    }

    /**
     * Parses the "data" array of assets/json/juz.json into Juz objects; malformed JSON yields an
     * empty list.
     */
    public List<Juz> generateJuz() {
        try {
            JSONObject object = new JSONObject(CommonUtils.getJsonFromAssets(this, "json/juz.json"));
            return JsonUtils.parse(object.optJSONArray("data"), Juz.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through Messenger messages sent to this binder.
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Requests already queued are still handled; the next onCreate starts a new thread.
        mServiceLooper.quitSafely();
        super.onDestroy();
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * service object, which is the main thread; it only registers clients and forwards work.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case CLIENT_REQUEST_BINDING: {
                    // A repeated registration is not added twice, but every request message still
                    // queues its bundle.
                    if (!mClients.contains(msg.replyTo)) mClients.add(msg.replyTo);
                    Message m = mServiceHandler.obtainMessage();
                    m.setData(bundle);
                    mServiceHandler.sendMessage(m);
                    break;
                }
                case CLIENT_REMOVE_BINDING: {
                    mClients.remove(msg.replyTo);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public void sendToUI(boolean succeed, int index, int progress) {
        // An explicit Iterator lets the catch block remove a dead client during the loop without a
        // ConcurrentModificationException.
        for (Iterator<Messenger> iterator = mClients.iterator(); iterator.hasNext(); ) {
            Messenger messenger = iterator.next();
            try {
                // Each client gets a bare message with what 1 and no data, once per finished file.
                messenger.send(Message.obtain(null, 1));
            } catch (RemoteException e) {
                // client is gone, stop sending to it
                iterator.remove();
            }
        }
    }

    private void showNotification(String what, String index, int progress) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String message = getString(R.string.notification_download, String.valueOf(progress));
        Intent notificationIntent = new Intent(this, DreamquranActivity.class);
        Bundle b = new Bundle();
        b.putString("msg", message);
        b.putString("action", what);
        // These extras travel to DreamquranActivity when the notification is tapped.
        b.putInt("notif_id", 99);
        notificationIntent.putExtras(b);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.notification_channel_download))
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_stat_icontransparant1_1);
        }
        mBuilder.setContentIntent(contentIntent);
        // The fixed ID makes each progress update replace the previous notification instead of
        // adding a new one; TilawahTargetService posts under the same ID.
        int notifyID = 610;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getApplicationContext().getString(R.string.notification_channel_download);
            if (mNotificationManager != null){
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(getApplicationContext().getString(R.string.notification_channel_download));
                // The channel is created only when the system does not have it yet; the string
                // resource serves as both ID and visible name.
                if (mChannel == null) {
                    mChannel = new NotificationChannel(getApplicationContext().getString(R.string.notification_channel_download), channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                Log.d("DOWNLOAD", "notify in service=>"+index);
                mNotificationManager.notify(notifyID, mBuilder.build());
            }
        } else {
            NotificationManagerCompat nmc = NotificationManagerCompat.from(getApplicationContext());
            nmc.notify(notifyID, mBuilder.build());
        }
    }
}
