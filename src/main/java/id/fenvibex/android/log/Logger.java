/*
 * Static wrapper over Log.d that the enable flag can switch off; every overload ends in the
 * tag-and-message form.
 */
package id.fenvibex.android.log;

import android.util.Log;

public class Logger {

    public static boolean enable = true;
    private static final String TAG = "fenvibex";

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(Class<?> clazz, String message) {
        log(clazz.getSimpleName(), message);
    }

    public static void log(String tag, String message) {
        if (enable) {
            // String.valueOf turns a null message into "null", so Log.d always receives text.
            Log.d(tag, String.valueOf(message));
        }
    }
}
