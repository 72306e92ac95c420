package id.fenvibex.android.dreamquran.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import id.fenvibex.android.dreamquran.R;

import java.util.Locale;

/**
 * The app's language ("en" or "in"), kept under "lang" in the "dreamquran-settings" prefs and
 * applied to the resources of each context that attaches.
 */
public class LocaleHelper {
    private static final String PREFS = "dreamquran-settings";
    private static final String KEY = "lang";

    /**
     * Applies the kept language; without one, the language the device's resources show.
     */
    public static Context onAttach(Context context) {
        return onAttach(context, context.getString(R.string.locale));
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, prefs(context).getString(KEY, defaultLanguage));
    }

    public static Context setLocale(Context context, String language) {
        prefs(context).edit().putString(KEY, language).commit();
        Locale locale = new Locale(language);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
