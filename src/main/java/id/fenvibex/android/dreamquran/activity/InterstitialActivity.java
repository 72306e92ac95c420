/*
 * Shows one promotional item described by intent extras, either as a web page or as a downloaded
 * image. onCreate sets up the toolbar, records the screen's density bucket and orientation in
 * fields, and substitutes them into the image URL's tokens. It then marks and deletes the stored
 * event with the given id. It picks the WebView or the ImageView by the "type" extra and logs a
 * "screen" analytics event; for images, that event waits for the download callback. Back
 * navigation reopens DreamquranActivity and finishes this one.
 */
package id.fenvibex.android.dreamquran.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.entity.Event;
import id.fenvibex.android.dreamquran.manager.EventManager;
import id.fenvibex.android.dreamquran.util.LocaleHelper;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.FileCache2Manager;
import id.fenvibex.android.manager.FileCacheManager;

import java.io.File;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class InterstitialActivity extends AppCompatActivity {

    /**
     * Replaces "#dpi" in image URLs; it stays "HDPI" when the display density matches none of the
     * switch cases.
     */
    private String screenSize = "HDPI";
    /**
     * Replaces "#orientation" and is part of the cache file name; it becomes "land" only when the
     * width is greater than the height.
     */
    private String orientation = "potrait";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        WebView webView = findViewById(R.id.webView1);
        final ImageView loadedImage = findViewById(R.id.news_view);
        final CustomGauge progressBar = findViewById(R.id.progress_gaugeview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The toolbar is padded by the status bar height so its content sits below the status
            // bar.
            toolbar.setPadding(0, CommonUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);

        // The arrow goes through the overridden onBackPressed, so it reopens DreamquranActivity
        // rather than only closing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // densityDpi must equal one of these constants exactly; a 480 dpi screen gives "XXHDPI",
        // while in-between values such as 420 keep the default.
        switch (metrics.densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                Logger.log("LDPI");
                screenSize = "LDPI";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                Logger.log("MDPI");
                screenSize = "MDPI";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                Logger.log("HDPI");
                screenSize = "HDPI";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                Logger.log("XHDPI");
                screenSize = "XHDPI";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                Logger.log("XXHDPI");
                screenSize = "XXHDPI";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                Logger.log("XXXHDPI");
                screenSize = "XXXHDPI";
                break;
        }
        // A 1920x1080 display gives "land"; a square display keeps "potrait".
        if (metrics.widthPixels > metrics.heightPixels) {
            orientation = "land";
        }

        EventManager eventManager = new EventManager(this);

        if (getIntent() != null) {

            final Bundle bundle = getIntent().getExtras();

            // The extras read here are title, type, url and id, plus the optional clickable and
            // action.
            ab.setTitle(bundle.getString("title"));
            final String type = bundle.getString("type");
            final String url = bundle.getString("url");

            // The event is flagged as shown and then passed to deleteEntity.
            Event event = (Event) eventManager.getEntity(bundle.getInt("id"));
            if (event != null) {
                event.setShowed(true);
                eventManager.deleteEntity(event);
            }

            // A type other than "html" or "image" leaves both views as the layout set them and
            // loads nothing.
            if ("html".equals(type)) {
                loadedImage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url.replaceAll("#lang", getString(R.string.locale)));
                // For web content the analytics event is logged at once, without waiting for the
                // page to load.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Interstitial ~ " + bundle.getString("title"));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.logEvent("screen", params);
            } else if ("image".equals(type)) {
                webView.setVisibility(View.GONE);
                loadedImage.setVisibility(View.VISIBLE);
                // With a locale string of "en" on an XHDPI portrait screen,
                // "…/#lang/#dpi/#orientation.jpg" becomes "…/en/XHDPI/potrait.jpg".
                final String newUrl = url.replaceAll("#lang", getString(R.string.locale)).replaceAll("#dpi", screenSize).replaceAll("#orientation", orientation);
                FileCache2Manager loader = FileCache2Manager.getInstance(this);
                loader.setTimeout(5000);
                // Density is not part of the name: title "Ramadan", locale "en" in landscape gives
                // "Ramadan-en-land.jpeg" on every density.
                final String fileName = bundle.getString("title") + "-" + getString(R.string.locale) + "-" + orientation + ".jpeg";
                // The listener is registered under 0, the same key later passed to request, and it
                // is added before the request starts.
                loader.addListener(0, new FileCacheManager.FileLoaderListener() {

                    @Override
                    public void onProgress(Object item, long progress) {
                        super.onProgress(item, progress);
                        // The long progress value is narrowed to int for the gauge.
                        progressBar.setValue((int) progress);
                    }

                    @Override
                    public void onLoaded(final Object item, File file, long lastModification) {
                        // The image is decoded from the cached file, and analytics runs only after
                        // this load; "action" defaults to "Notification" when the extra is absent.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        loadedImage.setImageBitmap(bitmap);
                        loadedImage.invalidate();
                        progressBar.setVisibility(View.GONE);
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Interstitial ~ " + bundle.getString("title"));
                        params.putString("title", bundle.getString("title"));
                        params.putString("action", bundle.getString("action") != null ? bundle.getString("action") : "Notification");
                        params.putString("category", "Interstitial");
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(InterstitialActivity.this);
                        mFirebaseAnalytics.logEvent("screen", params);
                    }
                });

                loader.request(0, newUrl, fileName, false);
                // The image opens in a viewer only when the "clickable" extra is true.
                if (bundle.getBoolean("clickable", false)) {
                    loadedImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This opens the token-substituted url, the same address as the image.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(newUrl));
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This uses the one-argument overload, unlike the application class, which passes
        // R.string.locale explicitly.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onBackPressed() {
        // Every back press starts DreamquranActivity and then closes this screen.
        startActivity(new Intent(this, DreamquranActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This calls the framework's default back handling, not the override above, so
                // DreamquranActivity is not started from this path.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
