/*
 * Checks whether today's reading target has been met and, if not, posts a reminder notification.
 * Each handled intent builds a yyyyMMdd key for today and counts that day's reports. Purchased
 * users with a profile other than "dreamquran-settings" are read from that profile's reports node
 * in Firebase Realtime Database; everyone else uses the local ReadingReportManager. When
 * notifications are on and the count is below the target, sendPushNotification posts a
 * notification that opens the splash screen, with text chosen by whether any reading was logged.
 */
package id.fenvibex.android.dreamquran.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.activity.SplashScreenActivity;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TilawahTargetService extends IntentService {
    private FirebaseDatabase db = FirebaseUtil.getDatabaseInstance();
    DreamquranSettings settings;
    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * IntentService worker thread.
     */
    public TilawahTargetService() {
        super("TilawahTargetService");
    }

    public TilawahTargetService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        settings = DreamquranSettings.getInstance(this);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        Log.d("ALARM TIAWAH", sdf.format(calendar.getTime()));
        // Both conditions must hold for the remote path; a default profile or an unpurchased app
        // falls back to local reports.
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            DatabaseReference df = db.getReference(settings.selectedProfile)
                    .child("reports").child(sdf.format(calendar.getTime()));
            // keepSynced keeps this day's node in the local Firebase cache, so the single read can
            // be answered from cached data.
            df.keepSynced(true);
            // The listener fires later, on the Firebase callback thread, not inside
            // onHandleIntent.
            df.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // With targetNotif 5 and 3 report children, 3 < 5, so a reminder is sent with
                    // count 3; with 5 or more, or showNotif other than 1, nothing is posted.
                    if (settings.showNotif == 1 && dataSnapshot.getChildrenCount() < settings.targetNotif) {
                        sendPushNotification(TilawahTargetService.this, dataSnapshot.getChildrenCount());
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else {
            ReadingReportManager manager = new ReadingReportManager(this);
            // The date key is parsed as an eight-digit yyyyMMdd integer, the form the local report
            // lookup takes.
            List<DailyReport> data = manager.findAllReportByDate(Integer.parseInt(sdf.format(calendar.getTime())));
            if (settings.showNotif == 1 && data.size() < settings.targetNotif) {
                sendPushNotification(TilawahTargetService.this, data.size());
            }
        }
    }

    private void sendPushNotification(Context context, long data) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(intent)
                .addParentStack(DreamquranActivity.class).getPendingIntent(new Random().nextInt(), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri mNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.notification_channel_alarm))
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSound(mNotificationSound);
        // Any logged reading (count above 0) selects the "target not reached" text; zero selects
        // the general reminder.
        if (data > 0) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.tilawah_not_reach_target_message)))
                            .setContentText(getString(R.string.tilawah_not_reach_target_message));
        } else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.tilawah_notification_message)))
                            .setContentText(getString(R.string.tilawah_notification_message));

        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        else
            mBuilder.setSmallIcon(R.drawable.ic_stat_icontransparant1_1);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same ID as the download notification, so a reminder replaces a download notice and the
        // other way round.
        int notifyID = 610;
        mBuilder.setContentIntent(resultPendingIntent);
        // High priority applies below Android O; from O on, the channel's default importance
        // governs instead.
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getApplicationContext().getString(R.string.notification_channel_alarm);
            if (mNotificationManager != null){
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(getApplicationContext().getString(R.string.notification_channel_alarm));
                if (mChannel == null) {
                    mChannel = new NotificationChannel(getApplicationContext().getString(R.string.notification_channel_alarm), channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setShowBadge(true);
                }
                // Called on every Android O or later path, including when the channel already
                // exists, before the notification is posted.
                mNotificationManager.createNotificationChannel(mChannel);
                mNotificationManager.notify(notifyID, mBuilder.build());
            }
        } else
            NotificationManagerCompat.from(getApplicationContext()).notify(notifyID, mBuilder.build());
    }

}
