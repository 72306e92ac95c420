package id.fenvibex.android.dreamquran.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import id.fenvibex.android.dreamquran.R;

/**
 * The app's helpers. Asset reading, the download folder and its preference keys come from the
 * library's CommonUtils, so both names serve one implementation.
 */
public class CommonUtils extends id.fenvibex.android.utils.CommonUtils {

    /**
     * Page number and pager position are 604 - x of each other: the pager runs right to left.
     */
    public static int getPage(int position) {
        return 604 - position;
    }

    /**
     * The folder of the page images: the same as getRealDirectory, the custom folder when one is chosen.
     */
    public static String getBaseDirectory(Context context) {
        return getRealDirectory(context);
    }

    /**
     * True when the screen has a navigation bar: the real display is larger than the app's area.
     */
    public static boolean hasImmersive(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics shown = new DisplayMetrics();
        display.getMetrics(shown);
        return real.widthPixels > shown.widthPixels || real.heightPixels > shown.heightPixels;
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * One of Surface.ROTATION_0, _90, _180, _270.
     */
    public static int getRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Prefixes pad until text is length characters long, e.g. leftPad("7", 2, "0") is "07".
     */
    public static String leftPad(String text, int length, String pad) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    public static AlertDialog.Builder buildDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Shares the ayah image (put in the media store) with its surah, ayah and translation as text.
     */
    public static void shareImage(Context context, int surah, int ayah, Bitmap bitmap, String text) {
        String label = context.getString(R.string.label_surah_ayah, QuranInfo.getSuraName(surah - 1), String.valueOf(ayah));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, label + "\n" + text);
        String image = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, label, text);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
        } else {
            intent.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.action_share));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
