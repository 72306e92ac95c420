/*
 * Shows the launch screen briefly, then opens either an interstitial for the first unshown event
 * or the main reader. Before the wait it stores the display width in DreamquranSettings. For a
 * returning reader it also stores today's date there, and both values are persisted with
 * saveLocal. The delayed Runnable chooses the next screen, so the event lookup happens only after
 * the wait. Once the next activity starts, the splash finishes itself.
 */
package id.fenvibex.android.dreamquran.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Event;
import id.fenvibex.android.dreamquran.manager.EventManager;
import id.fenvibex.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before leaving the splash. Because the field is static, once it is
     * lowered to 100 for a returning reader it stays 100 for later launches in the same process.
     */
    private static int SPLASH_DISPLAY_LENGTH = 1000;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DreamquranSettings settings = DreamquranSettings.getInstance(this);
        DreamquranSettings.initFirebasePref();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        settings.pageWidth = displayMetrics.widthPixels;
        DreamquranSettings.saveLocal(this, "page-width", settings.pageWidth);
        // Eight-digit day-month-year string. Locale.ROOT keeps the digits ASCII whatever the
        // device locale is.
        String lastOpeningData = new SimpleDateFormat("ddMMyyyy", Locale.ROOT).format(Calendar.getInstance().getTime());
        // A lastOpeningPage other than -1 marks a reader who has opened a page before. They get a
        // 100 ms splash, and today's date is saved as the last opening date.
        if (settings.lastOpeningPage != -1) {
            SPLASH_DISPLAY_LENGTH = 100;
            settings.lastOpeningDate = lastOpeningData;
            DreamquranSettings.saveLocal(this, "last-opening-date", settings.lastOpeningDate);
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashScreenActivity.this, DreamquranActivity.class);
                Logger.log("settings.lang=>" + settings.lang);
                // Only the first event in the returned list is passed on to the interstitial.
                List<Event> eventList = new EventManager(SplashScreenActivity.this).findAllNotShowed();
                if (!eventList.isEmpty()) {
                    mainIntent = new Intent(SplashScreenActivity.this, InterstitialActivity.class);
                    Event event = eventList.get(0);
                    try {
                        // getString throws JSONException when the locale-specific title key is
                        // absent. The catch then swaps the intent back to the plain reader, so a
                        // malformed event never blocks startup.
                        JSONObject jsonObj = new JSONObject(event.getJson());
                        Bundle extras = new Bundle();
                        // title is stored per locale, e.g. "title_<locale>"
                        extras.putString("title", jsonObj.getString("title_" + getString(R.string.locale)));
                        extras.putString("type", event.getType());
                        extras.putString("url", event.getUrl());
                        extras.putInt("id", event.getId());
                        // optBoolean yields false when "clickable" is missing. A missing or empty
                        // "action" is sent as "Launch".
                        extras.putBoolean("clickable", jsonObj.optBoolean("clickable"));
                        if (!jsonObj.optString("action").isEmpty()) {
                            extras.putString("action", jsonObj.optString("action"));
                        } else {
                            extras.putString("action", "Launch");
                        }
                        mainIntent.putExtras(extras);
                    } catch (JSONException e) {
                        mainIntent = new Intent(SplashScreenActivity.this, DreamquranActivity.class);
                        e.printStackTrace();
                    }

                } else {
                    if (settings.lastOpeningPage != -1) {
                        mainIntent = new Intent(SplashScreenActivity.this, DreamquranActivity.class);
                    }
                }
                // Finishing after starting the next activity removes the splash from the back
                // stack, so Back from the next screen does not return here.
                SplashScreenActivity.this.startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

}
