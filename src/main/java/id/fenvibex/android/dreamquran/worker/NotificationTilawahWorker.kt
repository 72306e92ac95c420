/*
 * Runs as a WorkManager coroutine job that counts today's reading reports and posts a reminder
 * notification when the count is below the user's target. doWork delegates to onHandleIntent,
 * which builds today's yyyyMMdd key and picks a source. For a purchased, non-default profile it
 * reads that profile's reports node in Firebase Realtime Database; otherwise it queries the local
 * ReadingReportManager. Either path passes the count to sendPushNotification. That method picks
 * the message by whether anything was read, links the notification to the splash screen, and posts
 * under a fixed id on a channel it creates when missing.
 */
package id.fenvibex.android.dreamquran.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import id.fenvibex.android.dreamquran.R
import id.fenvibex.android.dreamquran.activity.DreamquranActivity
import id.fenvibex.android.dreamquran.activity.SplashScreenActivity
import id.fenvibex.android.dreamquran.common.DreamquranSettings
import id.fenvibex.android.dreamquran.entity.DailyReport
import id.fenvibex.android.dreamquran.manager.ReadingReportManager
import id.fenvibex.android.dreamquran.util.FirebaseUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

class NotificationTilawahWorker(val context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams) {
    var settings: DreamquranSettings? = DreamquranSettings.getInstance(context)
    private val db: FirebaseDatabase = FirebaseUtil.getDatabaseInstance()

    override suspend fun doWork(): Result {
        // Success is returned as soon as onHandleIntent returns. The Firebase read finishes later
        // in its listener, so its outcome never affects the Result.
        onHandleIntent()
        return Result.success()
    }

    protected fun onHandleIntent() {
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        val cal = Calendar.getInstance()
        Log.d("ALARM TIAWAH", dateFormat.format(cal.time))
        // The remote path needs a purchase and a selected profile other than
        // "dreamquran-settings". A null settings instance falls into the local branch, where
        // settings?.let then skips notifying.
        if (settings != null && (settings!!.purchased && "dreamquran-settings" != settings?.selectedProfile)) {
            val uid = settings?.selectedProfile
            var databaseReference: DatabaseReference? = null
            if (uid != null) {
                // The path is <uid>/reports/<today as yyyyMMdd>, and each child under it counts as
                // one report.
                databaseReference = db.getReference(uid).child("reports").child(dateFormat.format(cal.time))
            }
            // keepSynced asks the Firebase client to keep this path's data synchronized in its
            // local cache.
            databaseReference?.keepSynced(true)
            databaseReference?.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    settings?.let { currentSettings ->
                        val targetNotif = currentSettings.targetNotif
                        // Example: with targetNotif 5 and 3 children, 3 < 5, so a reminder is
                        // sent. With 5 or more children, or when showNotif is not 1, nothing is
                        // posted.
                        if (settings?.showNotif == 1 && dataSnapshot.childrenCount < targetNotif) {
                            sendPushNotification(context, dataSnapshot.childrenCount)
                        }
                    }
                }

                // A cancelled read is ignored, so no reminder is sent on that run.
                override fun onCancelled(databaseError: DatabaseError) {}
            })

        } else {
            val readDb = ReadingReportManager(context)

            val date = dateFormat.format(cal.time)
            // The eight-digit yyyyMMdd string fits in an Int and is the date key passed to
            // findAllReportByDate.
            val reportDate = Integer.parseInt(date)
            val dailyReports: List<DailyReport> = readDb.findAllReportByDate(reportDate)
            settings?.let { currentSettings ->
                val targetNotif = currentSettings.targetNotif
                // This uses the same threshold as the remote path but counts local DailyReport
                // rows, widened to Long for sendPushNotification.
                if (settings?.showNotif == 1 && dailyReports.size < targetNotif) {
                    this.sendPushNotification(context, dailyReports.size.toLong())
                }
            }

        }
    }

    /**
     * readedPage only chooses the text: 0 gives the plain reminder, and any positive count gives
     * the message about not reaching the target.
     */
    private fun sendPushNotification(context: Context, readedPage: Long) {
        val intent = Intent(context, SplashScreenActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is random on each call, so successive runs generally get separate
        // PendingIntents rather than updating one.
        val resultPendingIntent =
            TaskStackBuilder.create(context).addNextIntentWithParentStack(intent)
                .addParentStack(DreamquranActivity::class.java).getPendingIntent(
                    Random().nextInt(),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder = NotificationCompat.Builder(
            applicationContext,
            applicationContext.getString(R.string.notification_channel_alarm)
        )
            .setAutoCancel(true).setContentTitle(context.getString(R.string.app_name))
            .setSound(alarmSound)

        if (readedPage > 0) {
            mBuilder.setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.tilawah_not_reach_target_message)
                )
            )
                .setContentText(
                    context.getString(R.string.tilawah_not_reach_target_message)
                )
        } else {
            mBuilder.setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.tilawah_notification_message)
                )
            )
                .setContentText(
                    context.getString(R.string.tilawah_notification_message)
                )
        }

        mBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                context.resources, R.mipmap.ic_launcher
            )
        )

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_stat_icontransparant1_1);
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mBuilder.setContentIntent(resultPendingIntent)
        // PRIORITY_HIGH matters only before Android O; from O on, the channel's importance governs
        // how the notification is shown.
        mBuilder.priority = NotificationCompat.PRIORITY_HIGH
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = applicationContext.getString(R.string.notification_channel_alarm)
            var mChannel = notificationManager.getNotificationChannel(
                applicationContext.getString(R.string.notification_channel_alarm)
            )
            // A channel that already exists is reused as fetched. A new one gets
            // IMPORTANCE_DEFAULT and a badge. Passing either to createNotificationChannel is fine,
            // since that call does not recreate a channel whose id already exists.
            if (null == mChannel) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                mChannel = NotificationChannel(
                    applicationContext.getString(R.string.notification_channel_alarm),
                    name,
                    importance
                )
                mChannel.setShowBadge(true)
            }

            notificationManager.createNotificationChannel(mChannel)
            // The fixed id 610, used here and in the pre-O branch, makes each reminder replace the
            // previous one instead of stacking.
            notificationManager.notify(610, mBuilder.build())
        } else {
            val notificationManager =
                NotificationManagerCompat.from(applicationContext)
            notificationManager.notify(610, mBuilder.build())
        }

    }
}
