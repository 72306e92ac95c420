package id.fenvibex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {

    public static final String CACHE_PATH_KEY = "CACHE_PATH_KEY";
    public static final String CACHE_REAL_PATH_KEY = "CACHE_REAL_PATH_KEY";
    public static final String CACHE_URI_KEY = "CACHE_URI_KEY";

    protected CommonUtils() {
    }

    /**
     * The whole asset as UTF-8 text, or null when it cannot be read.
     */
    public static String getJsonFromAssets(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The folder of downloaded files, ending with a separator: the folder chosen in Settings
     * (real path first), else the app's external files folder, else its internal files folder.
     */
    public static String getRealDirectory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String path = prefs.getString(CACHE_REAL_PATH_KEY, prefs.getString(CACHE_PATH_KEY, null));
        File dir;
        if (path != null) {
            dir = new File(path);
        } else {
            dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        }
        dir.mkdirs();
        String result = dir.getAbsolutePath();
        return result.endsWith(File.separator) ? result : result + File.separator;
    }
}
