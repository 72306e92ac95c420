/*
 * Sends a push-message broadcast to the app and checks that the receiver stores an Event and posts
 * a notification, both with a title and without one. push builds the intent. Each test idles the
 * main looper so the broadcast is delivered before the unshown events and the shadow
 * NotificationManager are inspected.
 */
package id.fenvibex.android.dreamquran.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.activity.InterstitialActivity;
import id.fenvibex.android.dreamquran.activity.SplashScreenActivity;
import id.fenvibex.android.dreamquran.entity.Event;
import id.fenvibex.android.dreamquran.manager.EventManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }


    /**
     * Builds the push-receive broadcast with the message fields as string extras. A null title
     * leaves title_en out entirely rather than storing an empty value.
     */
    public static Intent push(String title) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        if (title != null) {
            intent.putExtra("title_en", title);
        }
        intent.putExtra("body_en", "Read with us");
        intent.putExtra("type", "image");
        // The image URL is built from the dreamquran.server system property.
        intent.putExtra("url", System.getProperty("dreamquran.server") + "promo.png");
        intent.putExtra("clickable", "true");
        return intent;
    }

    /** J17: a pushed message is stored as an Event and notified; the notification opens the interstitial. */
    @Test
    public void messageStoredAndNotified() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(push("Ramadan"));
        // sendBroadcast only queues delivery on the main looper, and idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        List<Event> events = new EventManager(app).findAllNotShowed();
        assertEquals(1, events.size());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Ramadan", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(InterstitialActivity.class.getName(), open.getComponent().getClassName());
        // The notification's intent carries the stored event's id, which ties the interstitial to
        // that event.
        assertEquals((int) events.get(0).getId(), open.getIntExtra("id", -1));
        assertTrue(open.getBooleanExtra("clickable", false));
    }

    /** A message without a title in the app's language is notified untitled; the splash passes it by. */
    @Test
    public void messageWithoutTitle() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(push(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new EventManager(app).findAllNotShowed().size());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // With no title_en extra, the notification has no content title at all.
        assertNull(shadowOf(n).getContentTitle());
        // The splash is started while an unshown event exists.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, the next started activity is the main one rather than
        // the interstitial.
        assertEquals(DreamquranActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
