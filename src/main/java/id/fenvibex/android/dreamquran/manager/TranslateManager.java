/*
 * Loads the translation of one surah from a JSON file bundled in the app assets and hands the
 * parsed entries to a caller-supplied listener. The asset path is built from the locale string
 * resource and the surah number, the file's "data" array becomes a list of Terjemah objects, and
 * the listener is called synchronously. If the file text is not valid JSON, the error is printed
 * and the listener is never called.
 */
package id.fenvibex.android.dreamquran.manager;

import android.content.Context;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.entity.Terjemah;
import id.fenvibex.android.utils.CommonUtils;
import id.fenvibex.android.utils.JsonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslateManager {
    private Context context;
    public TranslateManager(Context context) {
        this.context = context;
    }
    public void loadTranslate(final int suratId, final TranslateListener translateListener) throws JSONException {
        // Locale.US is fixed so that the digits are ASCII whatever the device language. With a
        // minimum of three integer digits, surah 7 becomes "007", giving "DQ_007.json".
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMinimumIntegerDigits(3);
        String path = "terjemah/terjemah_" + context.getString(R.string.locale) + "/DQ_" + formatter.format(suratId) + ".json";
        try {
            // A JSONException from this constructor is caught below, so the declared throws clause
            // is never reached from this step.
            final JSONObject obj = new JSONObject(CommonUtils.getJsonFromAssets(context, path));
            translateListener.onLoaded(parseTerjemah(obj));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty list when "data" is absent or not an array, so the listener still gets a
     * non-null list.
     */
    private List<Terjemah> parseTerjemah(JSONObject obj) {
        List<Terjemah> terjemahList = new ArrayList<>();
        try {
            terjemahList =JsonUtils.parse(obj.getJSONArray("data"), Terjemah.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return terjemahList;
    }

    public interface TranslateListener {
        void onLoaded(List<Terjemah> result);
    }
}
