/*
 * Plain JUnit tests, run without the Android runtime, for the static page, surah, ayah and juz
 * lookups in QuranInfo and the file-name helpers in QuranUtils. The checks sit at the edges of the
 * 604-page layout: the first and last pages, a page that starts inside a surah, and juz
 * boundaries.
 */
package id.fenvibex.android.dreamquran.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class QuranInfoTest {

    @Test
    public void firstAndLastPages() {
        assertEquals(1, QuranInfo.getSuraNumberFromPage(1));
        // getListSurahFromPage lists each surah with an ayah on the page: only 1 on page 1, but
        // 112, 113 and 114 on page 604.
        assertEquals(Arrays.asList(1), QuranInfo.getListSurahFromPage(1));
        assertEquals(112, QuranInfo.getSuraNumberFromPage(604));
        assertEquals(Arrays.asList(112, 113, 114), QuranInfo.getListSurahFromPage(604));
        assertEquals(604, QuranInfo.getPageFromSuraAyah(114, 6));
        // the page after the last one starts a surah, so the last page's surah runs to its end
        assertEquals(1, QuranInfo.getFirstAyahFromPage(605));
        // Audio names are the three-digit surah followed by the three-digit ayah, so surah 112
        // ayah 1 becomes 112001.mp3.
        assertEquals(Arrays.asList("112001.mp3", "112002.mp3", "112003.mp3", "112004.mp3"), QuranUtils.getListAyahFromPage(604));
        // Page 0 lies outside 1 to 604 and gives -1.
        assertEquals(-1, QuranInfo.getSuraNumberFromPage(0));
    }

    @Test
    public void pageStartingInsideASurah() {
        // page 106 starts with An Nisa 176, then Al Maidah begins
        assertEquals(4, QuranInfo.getSuraNumberFromPage(106));
        assertEquals(176, QuranInfo.getFirstAyahFromPage(106));
        assertEquals(Arrays.asList(4, 5), QuranInfo.getListSurahFromPage(106));
        assertEquals(105, QuranInfo.getPageFromSuraAyah(4, 175));
        assertEquals(106, QuranInfo.getPageFromSuraAyah(5, 1));
        // SURA_PAGE_START is zero-based, so index 4 holds surah 5, which starts on page 106.
        assertEquals(106, QuranInfo.SURA_PAGE_START[4]);
        // The name is that of the surah the page opens with, not the one that begins on it.
        assertEquals("An Nisa", QuranInfo.getSuraNameFromPage(106));
    }

    @Test
    public void juzBoundaries() {
        // Page 21 is the last page of juz 1 and page 22 starts juz 2.
        assertEquals(1, QuranInfo.getJuzByPage(21));
        assertEquals(2, QuranInfo.getJuzByPage(22));
        assertEquals(30, QuranInfo.getJuzByPage(604));
        assertEquals(582, QuranInfo.getPageFromJuz(30));
        // SURA_PER_JUZ is zero-based by juz; its last entry runs from surah 78 to 114, which is 37
        // surahs.
        assertArrayEquals(new int[]{1, 2}, QuranInfo.SURA_PER_JUZ[0]);
        assertArrayEquals(new int[]{15, 16}, QuranInfo.SURA_PER_JUZ[13]);
        assertEquals(78, QuranInfo.SURA_PER_JUZ[29][0]);
        assertEquals(37, QuranInfo.SURA_PER_JUZ[29].length);
    }

    @Test
    public void surahZipNames() {
        assertEquals("005.zip", QuranUtils.getUrlSurah(5));
        // The surah number is zero-padded to three digits before ".zip".
        assertEquals("114.zip", QuranUtils.getUrlSurah(114));
    }
}
