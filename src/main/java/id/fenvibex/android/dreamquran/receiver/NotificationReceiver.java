/*
 * Turns an incoming push message into a stored Event and a system notification. onReceive copies
 * the message extras into an Event, saves it through EventManager, and picks the title and body
 * that match the app's locale string. It then passes the saved event's id to sendPushNotification.
 * That method builds a tap intent for InterstitialActivity with DreamquranActivity in its back
 * stack. On Android O and later it creates the notification channel first if the channel does not
 * exist yet, then posts the notification under that id.
 */
package id.fenvibex.android.dreamquran.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.stats.GCoreWakefulBroadcastReceiver;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.activity.InterstitialActivity;
import id.fenvibex.android.dreamquran.entity.Event;
import id.fenvibex.android.dreamquran.manager.EventManager;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.utils.JsonUtils;

import java.util.Random;

import org.json.JSONObject;

public class NotificationReceiver extends GCoreWakefulBroadcastReceiver {
    private static final  String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Logger.log(TAG, "onReceive message " + extras.getString("title"));
        final Event event = new Event();
        // The whole extras bundle is stored as JSON, with an empty string when the conversion
        // yields null. This keeps the full payload available after the notification is gone.
        JSONObject payload = JsonUtils.toJsonString(extras);
        event.setJson(payload != null ? payload.toString() : "");
        event.setUrl(extras.getString("url"));
        event.setType(extras.getString("type"));
        event.setShowed(false);
        EventManager eventManager = new EventManager(context);
        // The event is saved before the notification is built because the notification id is read
        // from the event afterwards.
        eventManager.saveEntity(event);
        // Title and body are read from locale-suffixed keys. For a locale string "en", these are
        // "title_en" and "body_en". The plain "type" and "url" keys are shared by all locales.
        String title = extras.getString("title_"+context.getString(R.string.locale));
        String type = extras.getString("type");
        String url = extras.getString("url");
        String body = extras.getString("body_"+context.getString(R.string.locale));
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // "clickable" extra means false.
        sendPushNotification(context, event.getId(), title, type, url, body, extras.getString("action"), Boolean.parseBoolean(extras.getString("clickable")));
    }
    /**
     * Create and show a simple notification containing the received message.
     *
     * @param id      notification id
     * @param title   message title
     * @param type    notification type
     * @param url     notification url
     * @param message message received.
     */
    private void sendPushNotification(Context context, int id, String title, String type, String url, String message, String action, boolean clickable) {
        Intent interstitial = new Intent(context, InterstitialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("type", type);
        bundle.putString("url", url);
        bundle.putInt("id", id);
        bundle.putBoolean("clickable", clickable);
        // When the message has no "action", the interstitial screen receives the default
        // "Notification".
        if (action != null)
            bundle.putString("action", action);
        else
            bundle.putString("action", "Notification");
        interstitial.putExtras(bundle);
        // setFlags replaces any earlier flags and addFlags then ORs in more. The intent ends with
        // SINGLE_TOP, CLEAR_TOP and NEW_TASK.
        interstitial.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        interstitial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The back stack holds the interstitial's declared parents, then DreamquranActivity's
        // parents. Pressing back from the tapped notification therefore leads into the app and
        // does not exit.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(interstitial)
                .addParentStack(DreamquranActivity.class);
        // A random request code keeps each message's PendingIntent separate, so extras are not
        // shared. FLAG_UPDATE_CURRENT only matters if two codes collide.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        new Random().nextInt(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_info))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSound)
                .setContentText(message);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // Before Lollipop the launcher icon doubles as the small icon. Later versions use a
        // separate status-bar drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icontransparant1_1);
        }
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationBuilder.setContentIntent(pendingIntent);
        // From Android O a notification is shown only on an existing channel. The channel id and
        // its visible name both come from the same string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = context.getString(R.string.notification_channel_info);
            // If the system service is unavailable, nothing is posted on O and later.
            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(context.getString(R.string.notification_channel_info));
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(context.getString(R.string.notification_channel_info), name, NotificationManager.IMPORTANCE_DEFAULT);
                    // Configure the notification channel.
                    notificationChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
            }
        } else {
            NotificationManagerCompat.from(context).notify(id /* ID of notification */, notificationBuilder.build());
        }


    }
}
