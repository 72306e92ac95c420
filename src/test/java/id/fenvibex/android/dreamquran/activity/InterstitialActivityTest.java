package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.manager.EventManager;
import id.fenvibex.android.dreamquran.receiver.NotificationReceiverTest;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {

    /** J1/J18: a waiting pushed event makes the splash open the interstitial: the image fetched, the event marked shown, a tap opens the url. */
    @Test
    public void splashShowsWaitingEventOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(NotificationReceiverTest.push("Ramadan"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), next.getComponent().getClassName());
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, next).setup().get();
        ImageView image = shown.findViewById(R.id.news_view);
        for (int i = 0; i < 600 && image.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        assertEquals("Ramadan", shown.getSupportActionBar().getTitle());
        assertTrue(new EventManager(app).findAllNotShowed().isEmpty());
        image.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(System.getProperty("dreamquran.server") + "promo.png", view.getDataString());
    }

    /** An html event is shown in the WebView. */
    @Test
    public void htmlInWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class)
                .putExtra("title", "News").putExtra("type", "html").putExtra("url", "http://localhost/news-#lang.html");
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        WebView web = shown.findViewById(R.id.webView1);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://localhost/news-en.html", shadowOf(web).getLastLoadedUrl());
    }
}
