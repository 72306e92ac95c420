/*
 * Static helpers for the reader: page image file names, murottal audio names with their ayah
 * ranges, bitmap mirroring and black-white swapping, sampled decoding of encrypted images, and
 * recursive debug listing and deletion of directories. The ayah helpers ask QuranInfo for the
 * first ayah on a page and the page where a surah starts. They turn the resulting range into
 * three-digit surah plus three-digit ayah names, so surah 2 ayah 5 becomes "002005.mp3". The
 * configuration fields are static and shared by every caller.
 */
package id.fenvibex.android.dreamquran.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import id.fenvibex.android.log.Logger;
import id.fenvibex.android.utils.Encryption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class QuranUtils {
    private static final String log = "QURAN_UTILS";
    /**
     * Followed by the page number padded to three digits, as in "CRD-Juz_01_007".
     */
    private static String FILE_NAME_PREFIX = "CRD-Juz_01_";
    private static String FILE_NAME_POSFIX = ".png";
    private static String MUROTTAL_DIR = "murottal";
    private static String TAFSIR_DIR = "tafsir";
    private static String TAFSIRNEW_DIR = "tafsir_new";
    private static String THIBBUN_NABAWI_DIR = "thibbun_nabawi";
    private static String JADWAL_DIR = "jadwal";
    private static String TRANSLATE_DIR = "translate";
    public static String MUROTTAL_FILE_EXT = ".mp3";
    public static final String TAG_IMAGE_NAME = "tafsir_";
    public static int imageWidth = 712;
    public static int imageHeight = 1358;
    public static int imageCount = 22;
    private static boolean compress = false;
    private static Encryption encryptor;
    public static Intent raiseAcitivity;
    public static int pageLoading = 0;
    public static boolean failedToWrite = false;

    /**
     * Deletes depth first. Children are always removed with dir true, while dir false on the top
     * call keeps the top path and removes only its contents. It stops and returns false at the
     * first entry that fails, leaving the remaining entries in place.
     */
    public static boolean debugRmDir(String path, boolean dir) {
        File pathDir = new File(path);
        if (pathDir.isDirectory()) {
            String[] children = pathDir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = debugRmDir(path + "/" + children[i], true);
                if (!success) {
                    return false;
                }
            }
        }
        // For a plain file called with dir false, nothing is deleted and true is returned.
        return !dir || pathDir.delete();
    }

    /**
     * Logs the absolute path of each entry before descending into it, so parents print before
     * their contents.
     */
    public static void debugLsDir(String path) {
        File pathDir = new File(path);
        Log.d("quran_dbg", pathDir.getAbsolutePath());
        if (pathDir.isDirectory()) {
            String[] children = pathDir.list();
            for (int i = 0; i < children.length; i++) {
                debugLsDir(path + "/" + children[i]);
            }
        }
    }

    /**
     * Decodes twice through encryptor.decrypt: the first pass reads only the bounds, and the
     * second needs a fresh stream. For a 712 by 1358 image the loop doubles scale to 2, 4 and then
     * 8, stopping when 712/8/2 = 44 drops below 70, so the result is about 89 by 169 pixels.
     */
    private static Bitmap decodeFile(String file) throws FileNotFoundException, IOException {
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(encryptor.decrypt(file), null, o);

        //The new size we want to scale to
        final int REQUIRED_SIZE=70;

        //Find the correct scale value. It should be the power of 2.
        int scale=1;
        while(o.outWidth/scale/2>=REQUIRED_SIZE && o.outHeight/scale/2>=REQUIRED_SIZE)
            scale*=2;
        Logger.log(QuranUtils.class, "scale image="+scale);

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(encryptor.decrypt(file), null, o2);
    }

    public static String getPageFileName(int pageNumber, String dirPath) {
        String path = "";
        if (dirPath != null) {
            path = dirPath;
        }
        // Locale.US keeps ASCII digits whatever the device locale; a minimum of three digits turns
        // 7 into "007", and longer numbers are not cut.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);
        // The second argument is appended after the number with no extension added, so
        // getPageFileName(7, ".jpg") gives "CRD-Juz_01_007.jpg" and a null argument gives
        // "CRD-Juz_01_007".
        return FILE_NAME_PREFIX + nf.format(pageNumber) + path;
    }

    public static String getFormatFileName(int pageNumber, String dirPath) {
        String path = "";
        if (dirPath != null) {
            path = dirPath;
        }
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);
        // Here ".png" comes before the appended argument: getFormatFileName(7, null) gives
        // "CRD-Juz_01_007.png".
        return FILE_NAME_PREFIX + nf.format(pageNumber) + FILE_NAME_POSFIX + path;
    }

    public static Bitmap flipHorizontalImage(Bitmap srcBmp) {
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors left to right; createBitmap returns a new mirrored bitmap
        // with filtering on.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
    }

    public static String dateFormat(Date date) {
        // Formats with the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * Null or empty input comes back unchanged; only the first char is upper-cased, so "surah"
     * becomes "Surah".
     */
    public static String asUpperCaseFirstChar(final String target) {
        if ((target == null) || (target.length() == 0)) {
            return target;
        }
        return new StringBuilder()
                .append(Character.toUpperCase(target.charAt(0)))
                .append((target.length() > 1) ? target.substring(1) : "")
                .toString();
    }

    /**
     * Builds file names for the one surah that QuranInfo reports for the page. The range runs from
     * the page's first ayah up to, but not including, the next page's first ayah: if those are 6
     * and 12 for surah 2, the names run from "002006.mp3" to "002011.mp3".
     */
    public static List<String> getListAyahFromPage(int pageNumber) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);
        String surahStr = nf.format(QuranInfo.getSuraNumberFromPage(pageNumber));
        int min = QuranInfo.getFirstAyahFromPage(pageNumber);
        int max = QuranInfo.getFirstAyahFromPage(pageNumber + 1);
        // A next-page first ayah of 1 means a new surah starts there, so the range is stretched to
        // the end of this surah instead of giving an empty list.
        if (max == 1) {
            max = QuranInfo.getAyahCountFromNumberSurah(QuranInfo.getSuraNumberFromPage(pageNumber)) + 1;
        }
        List<String> listAyah = new ArrayList<>();
        for (int idx = min; idx < max; idx++) {
            listAyah.add(surahStr + nf.format(idx) + MUROTTAL_FILE_EXT);
        }
        return listAyah;
    }

    /**
     * Returns the ayah numbers of one surah that appear on a page, by comparing the page with the
     * pages where this surah and the next one start. When no case matches, the range stays from
     * the page's first ayah to just before the next page's first ayah, e.g. 8 to 14 when those are
     * 8 and 15.
     */
    public static List<Integer> findAyahFromPageAndSurah(int page, int surah) {
        List<Integer> listAyahFromPageAndSurah = new ArrayList<>();
//        Check pada halaman tersebut ada ayat berapa saja dan/atau terdapat lebih dari 1 surah

        int minAyah, maxAyah;
        minAyah = QuranInfo.getFirstAyahFromPage(page);
        maxAyah = QuranInfo.getFirstAyahFromPage(page + 1);

        int currSurahPage = QuranInfo.getPageFromSuraAyah(surah, 1);
        // Surah 114 has no next surah, so nextSurahPage is set to its own start page.
        int nextSurahPage = (surah < 114) ? QuranInfo.getPageFromSuraAyah(surah + 1, 1) : currSurahPage;

        Logger.log("page=>" + page);
        Logger.log("currSurahPage=>" + currSurahPage);
        Logger.log("nextSurahPage=>" + nextSurahPage);
        Logger.log("surah=>" + surah);
        if ((currSurahPage == page) && (currSurahPage == nextSurahPage)) {
//            Jika ditemukan halaman dengan awal surah dan akhir surah berada di halaman yang sama
            minAyah = 1;
            maxAyah = QuranInfo.getAyahCountFromNumberSurah(surah) + 1;
        } else if ((currSurahPage == page) && ((page + 1) == nextSurahPage) && (maxAyah == 1)) {
//            Jika ditemukan halaman dengan awal surah dan akhir surah berada di halaman yang berbeda dan
//            nextSurahPage tidak ada ayat pertama
            minAyah = 1;
            // This case is tested before the next one, because there maxAyah would be the next
            // page's first ayah, 1, and the list would come out empty.
            maxAyah = QuranInfo.getAyahCountFromNumberSurah(surah) + 1;
        } else if ((currSurahPage == page) && ((page + 1) <= nextSurahPage)) {
            // The surah starts here and continues onto later pages, so it ends just before the
            // next page's first ayah.
            minAyah = 1;
            maxAyah = QuranInfo.getFirstAyahFromPage(page + 1);
        } else if ((currSurahPage != page) && ((page) == nextSurahPage)) {
            // The surah began earlier and the next one starts on this page, so this page holds the
            // rest of the surah.
            minAyah = QuranInfo.getFirstAyahFromPage(page);
            maxAyah = QuranInfo.getAyahCountFromNumberSurah(surah) + 1;
        } else if ((currSurahPage != page) && ((page + 1) == nextSurahPage) && (maxAyah == 1)) {
            // The same tail range applies when the next surah opens the following page with ayah
            // 1.
            minAyah = QuranInfo.getFirstAyahFromPage(page);
            maxAyah = QuranInfo.getAyahCountFromNumberSurah(surah) + 1;
        }
        Logger.log("min=>" + minAyah);
        Logger.log("max=>" + maxAyah);
        for (int i = minAyah; i < maxAyah; i++) {
            listAyahFromPageAndSurah.add(i);
        }
        return listAyahFromPageAndSurah;
    }

    /**
     * Swaps only pure opaque black (Color.BLACK) and Color.WHITE. Any
     * other pixel, including antialiased grey, is left unchanged. The work is done on a mutable
     * copy, so the input is untouched.
     */
    public static Bitmap invertBitmap(Bitmap bmp) {
        Bitmap invertedBitmap = bmp.copy(bmp.getConfig(), true);
        // Holds every pixel at once: a 712 by 1358 page needs 966,896 ints, about 3.9 MB on top of
        // the copy.
        int[] allpixels = new int[invertedBitmap.getHeight() * invertedBitmap.getWidth()];
        invertedBitmap.getPixels(allpixels, 0, invertedBitmap.getWidth(), 0, 0,invertedBitmap.getWidth(),invertedBitmap.getHeight());
        for (int i = 0; i < allpixels.length; i++) {
            if (allpixels[i] == Color.BLACK) {
                allpixels[i] = Color.WHITE;
            } else if (allpixels[i] == Color.WHITE) {
                allpixels[i] = Color.BLACK;
            }
        }
        invertedBitmap.setPixels(allpixels, 0, invertedBitmap.getWidth(), 0, 0, invertedBitmap.getWidth(), invertedBitmap.getHeight());
        return invertedBitmap;
    }

    /**
     * Unlike getListAyahFromPage, the surah is given, one is added to the pages QuranInfo returns
     * before comparing them with pageNumber, and both bounds are inclusive. min becomes 1 when the
     * surah starts on this page, and max becomes its ayah count when the next surah starts on it.
     */
    public static List<String> getListAyahFromPageAndSurah(int pageNumber, int currSurah) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);
        String surahStr = nf.format(currSurah);
        int min = QuranInfo.getFirstAyahFromPage(pageNumber);
        int max = QuranInfo.getFirstAyahFromPage(pageNumber + 1);
        int currSurahPage = QuranInfo.getPageFromSuraAyah(currSurah, 1) + 1;
        Logger.log(log, "surah=>" + currSurah);
        Logger.log(log, "currSurahPage=>" + currSurahPage);
        Logger.log(log, "current Page=>" + pageNumber);
        Logger.log(log, "surah name=>" + QuranInfo.SURA_NAMES[currSurah]);
        if (currSurahPage == pageNumber) {
            min = 1;
        }
        int nextPageSurah = QuranInfo.getPageFromSuraAyah(currSurah + 1, 1) + 1;

        Logger.log(log, "surah=>" + currSurah);
        Logger.log(log, "nextSurahPage=>" + nextPageSurah);
        Logger.log(log, "current Page=>" + pageNumber);
        if (nextPageSurah == pageNumber) {
            max = QuranInfo.getAyahCountFromNumberSurah(currSurah);
        }
        Logger.log(log, "min ayah=>" + min);
        Logger.log(log, "max ayah=>" + max);
        List<String> listAyah = new ArrayList<>();
        for (int idx = min; idx <= max; idx++) {
            listAyah.add(surahStr + nf.format(idx) + MUROTTAL_FILE_EXT);
        }
        return listAyah;
    }

    /**
     * Pads the surah to three digits before ".zip": 7 gives "007.zip", 42 gives "042.zip" and 114
     * gives "114.zip".
     */
    public static String getUrlSurah(Integer surah) {
        String urlSurah = null;
        if (surah < 10) {
            urlSurah = "00" + surah + ".zip";
        } else if (surah >= 10 && surah < 100) {
            urlSurah = "0" + surah + ".zip";
        } else if (surah >= 100) {
            urlSurah = surah + ".zip";
        }
        return urlSurah;
    }
}
