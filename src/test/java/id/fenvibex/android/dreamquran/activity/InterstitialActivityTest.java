/*
 * Tests InterstitialActivity, the screen that shows a pushed event. The first test drives the full
 * path: a push broadcast stores an event, the splash finds it and opens the interstitial, the
 * image loads, the event is marked shown, and a tap opens its link. The other tests start the
 * screen directly with the intent extras it reads and check how the #lang and #dpi tokens in its
 * url are filled.
 */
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
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.manager.EventManager;
import id.fenvibex.android.dreamquran.receiver.NotificationReceiverTest;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {

    /** J1/J18: a waiting pushed event makes the splash open the interstitial: the image fetched, the event marked shown, a tap opens the url. */
    @Test
    public void splashShowsWaitingEventOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast must be handled before the splash starts, so the looper is idled right
        // after it.
        app.sendBroadcast(NotificationReceiverTest.push("Ramadan"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Advancing one second is enough, as the assertion requires, for the splash to start its
        // next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), next.getComponent().getClassName());
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, next).setup().get();
        ImageView image = shown.findViewById(R.id.news_view);
        // The image is fetched off the main thread; this polls for up to 15 s and idles so that
        // the drawable posted back is applied.
        for (int i = 0; i < 600 && image.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        assertEquals("Ramadan", shown.getSupportActionBar().getTitle());
        // An empty not-shown list confirms that opening the screen marked the event as shown, so
        // the splash will not open it again.
        assertTrue(new EventManager(app).findAllNotShowed().isEmpty());
        image.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tap must open the event's link, the server base followed by promo.png, as an
        // ACTION_VIEW intent.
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
        // With the test's default English locale, #lang in the url becomes "en" before the page
        // loads.
        assertEquals("http://localhost/news-en.html", shadowOf(web).getLastLoadedUrl());
    }

    /** On an extra-high-density screen the image url's #dpi token becomes XHDPI, as the density is named. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void xhdpiImageUrl() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 binds a free port. Every path asked for is recorded and answered with 404 and no
        // body (length -1), since only the request matters here.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class).putExtra("title", "Dpi")
                    .putExtra("type", "image").putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/#dpi/promo.png");
            Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
            // The request comes from a background thread, so plain sleeping is enough; this waits
            // up to 200 × 25 ms = 5 s for the first path.
            for (int i = 0; i < 200 && asked.isEmpty(); i++) Thread.sleep(25);
            // There must be exactly one request, with #dpi replaced by "XHDPI".
            assertEquals(Collections.singletonList("/XHDPI/promo.png"), asked);
        } finally {
            // Stops the server in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
