/*
 * Runs Quran recitation playback as a bound service whose clients talk to it only through
 * Messenger messages. IncomingHandler, on the main thread, records each client's reply messenger
 * and forwards its request bundle to ServiceHandler on a background HandlerThread. ServiceHandler
 * drives AudioManager: a repeat request for the stored page and surah toggles pause and resume,
 * while any other request starts that page. AudioManager events come back through the listener set
 * in onCreate, which reports to every client via sendToUI and rebuilds the notification via
 * showNotification. The notification's button broadcasts to AudioPlayerBroadcastReceiver, which
 * posts to the same handler, so state is kept in static fields readable without a service
 * instance.
 */
package id.fenvibex.android.dreamquran.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Ayah;
import id.fenvibex.android.dreamquran.entity.Juz;
import id.fenvibex.android.dreamquran.entity.QuranAyah;
import id.fenvibex.android.dreamquran.entity.Terjemah;
import id.fenvibex.android.dreamquran.manager.AudioManager;
import id.fenvibex.android.dreamquran.repository.QuranAyahRepository;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.FileCacheManager;
import id.fenvibex.android.utils.JsonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerService extends LifecycleService {
    /**
     * Values of msg.what that IncomingHandler acts on; any other value is passed to the base
     * Handler.
     */
    public static final int CLIENT_REMOVE_BINDING = 0;
    public static final int CLIENT_REQUEST_BINDING = 1;

    /**
     * Bundle keys and values shared by client requests, sendToUI replies and the notification
     * broadcast; the TAG_PLAYER_* strings serve both as TAG_TYPE values and as broadcast intent
     * actions.
     */
    public static final String TAG_TYPE = "type";
    public static final String TAG_PAGE = "page";
    public static final String TAG_SURAH = "surah";
    public static final String TAG_INDEX = "index";
    public static final String TAG_INDEX_ARR = "index-arr";
    public static final String TAG_RECITATION = "recitation";
    public static final String TAG_PLAYER_PLAY = "audio-play";
    public static final String TAG_PLAYER_PAUSE = "audio-pause";
    public static final String TAG_PLAYER_STOP = "audio-stop";
    public static final String TAG_PLAYER_PREPARING = "audio-preparing";
    public static final String TAG_DOWNLOADING = "downloading";
    public static final String TAG_PLAYER_DOWNLOADING = "audio-downloading";
    public static final String TAG_AYAH = "ayah";

    private DreamquranSettings settings;
    private AudioManager audioManager;
    /**
     * Reply messengers of bound clients. The list is changed on the main thread and read from the
     * ServiceHandler thread and listener callbacks, which the copy-on-write list tolerates.
     */
    private static List<Messenger> mClients = new CopyOnWriteArrayList<>();

    private FileCacheManager cacheManager;
    /**
     * Page and surah last handed to playback. ServiceHandler compares each request against them to
     * choose between toggling and starting anew; both are 0 until the first request.
     */
    private static int currentPage = 0;
    private static int currentSurah = 0;
    private static boolean isDownloading =false;

    private NotificationCompat.Builder mBuilder;
    /**
     * Ayah last passed to showNotification, stored even when null; the pause and resume branch of
     * ServiceHandler reports it to clients.
     */
    private static Ayah currentAyah;
    private QuranAyahRepository quranAyahRepository;

    /**
     * Built with the no-argument Handler constructor while the service object is created, so it
     * runs on the main looper.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle=msg.getData();
            switch(msg.what){
                case CLIENT_REMOVE_BINDING:
                    // The client's reply messenger gets no further sendToUI updates.
                    mClients.remove(msg.replyTo);
                    break;
                case CLIENT_REQUEST_BINDING:
                    // The reply messenger receives every later sendToUI update. The request bundle
                    // is forwarded unchanged to the service thread as a play/pause/stop request,
                    // so it must contain TAG_TYPE. A client already listed is not added again.
                    if (!mClients.contains(msg.replyTo)) mClients.add(msg.replyTo);
                    Message m = mServiceHandler.obtainMessage();
                    m.setData(bundle);
                    mServiceHandler.sendMessage(m);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private static ServiceHandler mServiceHandler;
    /**
     * Its binder is what onBind returns, so every client message arrives in IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private NumberFormat nf = NumberFormat.getInstance();
    private List<Juz> sources = new ArrayList<>();
    private NotificationManager mNotificationManager;

    public AudioPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The superclass call keeps LifecycleService's lifecycle tracking; its result is replaced
        // by the Messenger binder.
        super.onBind(intent);
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated background looper makes playback requests run one at a time and off the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        final Handler handler = new Handler();
        final RunnableNotif runnableNotif = new RunnableNotif();
        quranAyahRepository=new QuranAyahRepository(getApplication());
        if(audioManager==null){
            audioManager=AudioManager.getInstance(this);
            // Every AudioManager event is fanned out twice: to bound clients through sendToUI and
            // to the notification through showNotification.
            audioManager.setAudioListener(new AudioManager.AudioListener() {

                @Override
                public void onPrepare(Ayah ayah) {
                    sendToUI(TAG_PLAYER_PREPARING,ayah,0);
                    showNotification(TAG_PLAYER_PREPARING,ayah,0);
                }

                @Override
                public void onPlay(Ayah ayah) {
                    sendToUI(TAG_PLAYER_PLAY,ayah,0);
                    showNotification(TAG_PLAYER_PLAY,ayah,0);
                }

                @Override
                public void onStop(final Ayah ayah) {
                    sendToUI(TAG_PLAYER_STOP,ayah,0);
                    showNotification(TAG_PLAYER_STOP,ayah,0);
                }

                @Override
                public void onPause(Ayah ayah) {
                    Log.d("AYAH_PAUSE",""+ayah.getAyah());
                    sendToUI(TAG_PLAYER_PAUSE,ayah,0);
                    showNotification(TAG_PLAYER_PAUSE,ayah,0);
                }

                @Override
                public void onDownloading(Ayah ayah, Long currentDownload) {
                    // The boxed progress is unboxed here, so the callback must not pass null. A
                    // value above 0 makes showNotification show a percentage instead of the
                    // button.
                    sendToUI(TAG_PLAYER_DOWNLOADING,ayah,currentDownload.intValue());
                    showNotification(TAG_PLAYER_DOWNLOADING,ayah,currentDownload.intValue());

                }

                @Override
                public void onComplete(Ayah ayah) {
                    // Continue with the next ayah's page, or with the next surah when this one is finished
                    int pageTmp=currentPage;
                    // currentSurah is 1-based and SURA_NUM_AYAHS is 0-based, so surah 2 is checked
                    // against index 1. If the next ayah or surah is still on currentPage, nothing is
                    // posted and the page's playlist, which holds both, goes on.
                    if(ayah.getAyah()<QuranInfo.SURA_NUM_AYAHS[currentSurah-1]){
                        pageTmp=QuranInfo.getPageFromSuraAyah(currentSurah,ayah.getAyah()+1);
                        if(pageTmp==currentPage) return;
                    }else{
                        // currentSurah moves forward even when the method returns below, so later
                        // requests are compared against the new surah while the page's playlist
                        // keeps playing.
                        currentSurah++;
                        // Advancing stops after the last surah (114). No further message is
                        // posted.
                        if(currentSurah>114) return;
                        pageTmp=QuranInfo.getPageFromSuraAyah(currentSurah,1);
                        Logger.log("onComplete","page=>"+pageTmp);
                        Logger.log("onComplete","currentPage=>"+currentPage);
                        if(pageTmp==currentPage) return;
                    }
                    // No TAG_AYAH is put, so ServiceHandler builds its Ayah with ayah number 0.
                    Bundle bundle = new Bundle();
                    bundle.putInt(TAG_PAGE,pageTmp);
                    bundle.putInt(TAG_SURAH,currentSurah);
                    bundle.putString(TAG_TYPE,TAG_PLAYER_PLAY);

                    // The new page differs from the current one, so ServiceHandler takes its play
                    // branch for this message.
                    Message message = mServiceHandler.obtainMessage();
                    message.setData(bundle);
                    mServiceHandler.sendMessage(message);
                }

                @Override
                public void onError(Ayah ayah, String e) {
                    // Errors reach clients only as type "ERROR"; the notification is left as it
                    // was.
                    sendToUI("ERROR",ayah,0);
                }

                @Override
                public void onFinish(Ayah ayah) {

                }


            });
        }
        Looper serviceLooper = thread.getLooper();
        // Created last in onCreate. The field is static and replaced on each onCreate, so the
        // receiver and IncomingHandler always post to the newest handler.
        mServiceHandler = new ServiceHandler(serviceLooper);
    }


    /**
     * Runs on the HandlerThread looper and reads only page, surah, ayah and type from each
     * request; missing integer keys default to 0.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int page=bundle.getInt(TAG_PAGE,0);
            int surah=bundle.getInt(TAG_SURAH,0);
            int ayahNumber=bundle.getInt(TAG_AYAH,0);
            Ayah ayah=new Ayah();
            ayah.setSurah(surah);
            ayah.setPage(page);
            ayah.setAyah(ayahNumber);
            Logger.log("audioService","page=>"+page+", currentPage=>"+currentPage);
            Logger.log("audioService","audioManager.getStatus()=>"+audioManager.getStatus());
            // Example: page 3, surah 2 against stored 0 and 0 starts page 3 and stores it. The
            // same request again pauses if PLAYING, otherwise calls initAudio. The TAG_TYPE value
            // plays no part in this choice.
            if(page==currentPage && currentSurah == surah){
                if(audioManager.getStatus() == AudioManager.StatusInfo.PLAYING){
                    sendToUI(TAG_PLAYER_PAUSE,currentAyah,0);
                    showNotification(TAG_PLAYER_PAUSE,currentAyah,0);
                    audioManager.pause();
                }else{
                    currentSurah=surah;
                    sendToUI(TAG_PLAYER_PLAY,currentAyah,0);
                    showNotification(TAG_PLAYER_PLAY,currentAyah,0);
                    audioManager.initAudio(page,surah,-1);
                }
            }else{
                // Stored before play so that sendToUI and later comparisons already report the new
                // page.
                currentPage=page;
                currentSurah=surah;
                sendToUI(TAG_PLAYER_PLAY,ayah,0);
                audioManager.play(page,surah);
            }

            // The type is checked only after the branch above has run, so a stop request first
            // toggles or starts playback and then stops. Every request must carry TAG_TYPE, since
            // getString's result is dereferenced directly.
            if(bundle.getString(TAG_TYPE).equals(TAG_PLAYER_STOP)){
                sendToUI(TAG_PLAYER_STOP,ayah,0);
                audioManager.stop();
            }

            Logger.log("handleMessage=>" + msg.getData());

        }
    }

    /**
     * Holds the last ayah and download progress and replays them to clients and the notification
     * when run; refresh must be called first because run unboxes currentDownload.
     */
    private class RunnableNotif implements Runnable {
        private Ayah ayah;
        private Long currentDownload;

        public void refresh(Ayah ayah, final Long currentDownload) {
            this.ayah = ayah;
            this.currentDownload = currentDownload;
        }
        @Override
        public void run() {
            sendToUI(TAG_PLAYER_DOWNLOADING, ayah,currentDownload.intValue());
            showNotification(TAG_PLAYER_DOWNLOADING,ayah,currentDownload.intValue());
        }
    }

    /**
     * Each client gets a fresh bundle carrying currentSurah and currentPage rather than the ayah's
     * own surah and page, plus that ayah's number, so ayah must not be null. The recitation label
     * is its description, or its name when the description is empty.
     */
    public void sendToUI(String type,  Ayah ayah,int downloaded) {
        // Iterate over a copy so dead clients can be removed while looping
        for (Messenger m : new ArrayList<>(mClients)) {
            try {
                String recitation = audioManager.getRecitation().getDesc().equals("") ? audioManager.getRecitation().getName() : audioManager.getRecitation().getDesc();
                Bundle bundle= new Bundle();
                bundle.putString(TAG_TYPE,type);
                bundle.putInt(TAG_SURAH,currentSurah);
                bundle.putInt(TAG_PAGE,currentPage);
                bundle.putInt(TAG_AYAH,ayah.getAyah());
                bundle.putString(TAG_RECITATION,recitation);
                bundle.putInt(TAG_DOWNLOADING,downloaded);
                Message message = Message.obtain(null, 1);
                message.setData(bundle);
                m.send(message);
            } catch (RemoteException e) {
                // A RemoteException means the client's process is gone, so its messenger is
                // dropped and receives no further updates.
                mClients.remove(m);
            }
        }
    }

    /**
     * The intent action is the status the notification showed when its button was tapped: a
     * showing PLAY sends a pause request, DOWNLOADING is ignored, and any other status sends a
     * play request. Both carry the stored page and surah, so ServiceHandler toggles either way.
     * Nothing is sent while mServiceHandler is null.
     */
    public static class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("intent action = " + action);
            long downloadID = intent.getLongExtra("id",-1L);
            Bundle bundle= new Bundle();
            bundle.putInt(TAG_PAGE,currentPage);
            bundle.putInt(TAG_SURAH,currentSurah);
            if (mServiceHandler != null) {
                Message m = mServiceHandler.obtainMessage();
                if(action.equals(TAG_PLAYER_PLAY)){
                    bundle.putString(TAG_TYPE,TAG_PLAYER_PAUSE);
                    m.setData(bundle);
                    mServiceHandler.sendMessage(m);
                }else if(!action.equals(TAG_PLAYER_DOWNLOADING)){
                    bundle.putString(TAG_TYPE,TAG_PLAYER_PLAY);
                    m.setData(bundle);
                    mServiceHandler.sendMessage(m);
                }
            }


        }
    }

    /**
     * Parses the first argument as JSON text, finds the first entry in its "data" array whose ayah
     * number matches, puts that translation into the views and posts the notification. With no
     * match nothing is posted; a JSONException is printed and ignored.
     */
    private void loadJSONObject(String filePath, final Ayah ayah, final RemoteViews remoteViews, final int notifId, final Notification notification) {
        try {
            JSONObject jsonObject = new JSONObject(filePath);
            Log.d("JSON",jsonObject.toString());
            JSONArray data = jsonObject.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                Terjemah terjemah = JsonUtils.parse(data.getJSONObject(i),Terjemah.class);
                if(terjemah.getAyah() != ayah.getAyah())
                    continue;
                remoteViews.setTextViewText(R.id.terjemah_textview,terjemah.getTerjemah());
                // On Android O and later the channel is created on first use, and posting needs
                // the system NotificationManager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = getApplicationContext().getString(R.string.notification_channel_murottal);
                    if (mNotificationManager != null) {
                        if (mNotificationManager.getNotificationChannel(getApplicationContext().getString(R.string.notification_channel_murottal)) == null) {
                            NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getString(R.string.notification_channel_murottal), channelId, NotificationManager.IMPORTANCE_DEFAULT);
                            notificationChannel.setShowBadge(true);
                            mNotificationManager.createNotificationChannel(notificationChannel);
                        }
                        mNotificationManager.notify(notifId, notification);
                    }
                }else{
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    notificationManager.notify(notifId, notification);
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records currentAyah before the null check, so a null ayah clears it and shows nothing.
     * Otherwise the views are built here, but the notification is posted only after the ayah's
     * translation has been read on the main thread.
     */
    private void showNotification(String statusString, final Ayah ayah, int downloaded) {
        mNotificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        currentAyah=ayah;
        if(ayah==null) return;
        final RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.notification_player_layout);
        if(statusString.equals(TAG_PLAYER_PLAY)){
            // The PLAY status shows a pause icon, and any other status shows a play icon, so
            // tapping always offers the opposite action.
            remoteViews.setImageViewBitmap(R.id.play_pause_imageview,BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_pause_blue));
        }else{
            remoteViews.setImageViewBitmap(R.id.play_pause_imageview,BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_play_blue));
        }
        // Example: downloaded 45 shows "45%" and hides the button; 0 or less shows the button and
        // hides the text.
        if(downloaded>0) {
            remoteViews.setTextViewText(R.id.progress_textview, String.valueOf(downloaded) + "%");
            remoteViews.setViewVisibility(R.id.progress_textview, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.play_pause_imageview, View.GONE);
        }else {
            remoteViews.setViewVisibility(R.id.progress_textview, View.GONE);
            remoteViews.setViewVisibility(R.id.play_pause_imageview, View.VISIBLE);
        }
        // Surah numbers are 1-based, so surah 1 reads SURA_NAMES[0].
        String surah=QuranInfo.SURA_NAMES[(ayah.getSurah()-1)];
        remoteViews.setTextViewText(R.id.surah_textview, getString(R.string.label_surah, surah));
        remoteViews.setTextViewText(R.id.ayah_textview, " Ayah "+ ayah.getAyah());

        Intent intent = new Intent(this, DreamquranActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("notif_id",0);
        bundle.putInt("progress",downloaded);
        intent.putExtras(bundle);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Intent broadcastReceiver = new Intent(this,AudioPlayerBroadcastReceiver.class);
        broadcastReceiver.putExtras(bundle);
        // Setting the action to the current status gives each status its own broadcast
        // PendingIntent, and tells the receiver what was showing when the button was tapped.
        broadcastReceiver.setAction(statusString);
        remoteViews.setOnClickPendingIntent(R.id.play_pause_imageview,PendingIntent.getBroadcast(this,0,broadcastReceiver,0));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_murottal))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }else{
            builder.setSmallIcon(R.drawable.ic_stat_icontransparant1_1);
        }
        builder.setContentIntent(pIntent);

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(3);

        // The custom layout is set directly on the built notification for both the normal view
        // and, on API 16 and later, the expanded view.
        Notification notification=builder.build();
        notification.contentView=remoteViews;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            notification.bigContentView = remoteViews;


        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // LiveData.observe must be called on the main thread, and this method is also
                // reached from the ServiceHandler thread, so the lookup is posted to the main
                // looper. The observer reads currentSurah and currentAyah when it runs, not the
                // ayah argument.
                // The observer reads the row once and is then removed, so observers do not pile up.
                final LiveData<QuranAyah> row = quranAyahRepository.getQuranBySurahAndAyah(currentSurah,currentAyah.getAyah());
                row.observe(AudioPlayerService.this, new Observer<QuranAyah>() {
                    @Override
                    public void onChanged(QuranAyah quranAyah) {
                        row.removeObserver(this);
                        // The translation is written into the RemoteViews already attached to the
                        // notification, so posting it now shows the finished layout.
                        remoteViews.setTextViewText(R.id.terjemah_textview,quranAyah.getTranslate(getApplicationContext()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String channelId = getApplicationContext().getString(R.string.notification_channel_murottal);
                            if (mNotificationManager != null) {
                                if (mNotificationManager.getNotificationChannel(getApplicationContext().getString(R.string.notification_channel_murottal)) == null) {
                                    NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getString(R.string.notification_channel_murottal), channelId, NotificationManager.IMPORTANCE_DEFAULT);
                                    notificationChannel.setShowBadge(true);
                                    mNotificationManager.createNotificationChannel(notificationChannel);
                                }
                                // Posting with id 0 on both paths replaces the previous player
                                // notification, so only one is shown at a time.
                                mNotificationManager.notify(0, notification);
                            }
                        }else{
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                            notificationManager.notify(0, notification);
                        }
                    }
                });

            }
        });
    }
}
