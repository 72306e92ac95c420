/*
 * Maps between ayah ids, surahs, pages and juz with fixed tables. A static block derives each
 * surah's first ayah id and first page, and each juz's first page and surah list, before any
 * method runs. Lookups then scan these arrays linearly. Surah, page and juz numbers are 1-based,
 * except getSuraName's index and the array slots.
 */
package id.fenvibex.android.dreamquran.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The 604-page Madani mushaf (Hafs): surahs, pages and juz. Figures from the quran-meta lists
 * (MIT). An ayah id counts the ayahs of the whole Quran from 1 (1:1) to 6236 (114:6).
 */
public class QuranInfo {

    /**
     * Index 0 is surah 1; getSuraName and getSuraNameFromPage index into this array.
     */
    public static final String[] SURA_NAMES = {
            "Al Fatihah", "Al Baqarah", "Ali Imran", "An Nisa", "Al Maidah", "Al Anam",
            "Al Araf", "Al Anfal", "At Taubah", "Yunus", "Hud", "Yusuf",
            "Ar Rad", "Ibrahim", "Al Hijr", "An Nahl", "Al Isra", "Al Kahf",
            "Maryam", "Taha", "Al Anbiya", "Al Hajj", "Al Muminun", "An Nur",
            "Al Furqan", "Asy Syuara", "An Naml", "Al Qasas", "Al Ankabut", "Ar Rum",
            "Luqman", "As Sajdah", "Al Ahzab", "Saba", "Fatir", "Yasin",
            "As Saffat", "Sad", "Az Zumar", "Gafir", "Fussilat", "Asy Syura",
            "Az Zukhruf", "Ad Dukhan", "Al Jasiyah", "Al Ahqaf", "Muhammad", "Al Fath",
            "Al Hujurat", "Qaf", "Az Zariyat", "At Tur", "An Najm", "Al Qamar",
            "Ar Rahman", "Al Waqiah", "Al Hadid", "Al Mujadilah", "Al Hasyr", "Al Mumtahanah",
            "As Saff", "Al Jumuah", "Al Munafiqun", "At Tagabun", "At Talaq", "At Tahrim",
            "Al Mulk", "Al Qalam", "Al Haqqah", "Al Maarij", "Nuh", "Al Jinn",
            "Al Muzzammil", "Al Muddassir", "Al Qiyamah", "Al Insan", "Al Mursalat", "An Naba",
            "An Naziat", "Abasa", "At Takwir", "Al Infitar", "Al Mutaffifin", "Al Insyiqaq",
            "Al Buruj", "At Tariq", "Al Ala", "Al Gasyiyah", "Al Fajr", "Al Balad",
            "Asy Syams", "Al Lail", "Ad Duha", "Asy Syarh", "At Tin", "Al Alaq",
            "Al Qadr", "Al Bayyinah", "Az Zalzalah", "Al Adiyat", "Al Qariah", "At Takasur",
            "Al Asr", "Al Humazah", "Al Fil", "Quraisy", "Al Maun", "Al Kausar",
            "Al Kafirun", "An Nasr", "Al Lahab", "Al Ikhlas", "Al Falaq", "An Nas"
    };

    /**
     * Ayah count of each surah, index 0 for surah 1; adding them up in order gives each surah's
     * first ayah id.
     */
    public static final int[] SURA_NUM_AYAHS = {
            7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
            112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
            54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
            14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
            29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
            11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6
    };

    /** Ayah id of the first ayah of each page. */
    private static final int[] PAGE_AYAH_ID = {
            1, 8, 13, 24, 32, 37, 45, 56, 65, 69, 77, 84, 91, 96, 101, 109,
            113, 120, 127, 134, 142, 149, 153, 161, 171, 177, 184, 189, 194, 198, 204, 210,
            218, 223, 227, 232, 238, 241, 245, 253, 256, 260, 264, 267, 272, 277, 282, 289,
            290, 294, 303, 309, 316, 323, 331, 339, 346, 355, 364, 371, 377, 385, 394, 402,
            409, 415, 426, 434, 442, 447, 451, 459, 467, 474, 480, 488, 494, 500, 505, 508,
            513, 517, 520, 527, 531, 538, 545, 553, 559, 568, 573, 580, 585, 588, 595, 599,
            607, 615, 621, 628, 634, 641, 648, 656, 664, 669, 672, 675, 679, 683, 687, 693,
            701, 706, 711, 715, 720, 727, 734, 740, 746, 752, 759, 765, 773, 778, 783, 790,
            798, 808, 817, 825, 834, 842, 849, 858, 863, 871, 880, 884, 891, 900, 908, 914,
            921, 927, 932, 936, 941, 947, 955, 966, 977, 985, 992, 998, 1006, 1012, 1022, 1028,
            1036, 1042, 1050, 1059, 1075, 1085, 1092, 1098, 1104, 1110, 1114, 1118, 1125, 1133, 1142, 1150,
            1161, 1169, 1177, 1186, 1194, 1201, 1206, 1213, 1222, 1230, 1236, 1242, 1249, 1256, 1262, 1267,
            1272, 1276, 1283, 1290, 1297, 1304, 1308, 1315, 1322, 1329, 1335, 1342, 1347, 1353, 1358, 1365,
            1371, 1379, 1385, 1390, 1398, 1407, 1418, 1426, 1435, 1443, 1453, 1462, 1471, 1479, 1486, 1493,
            1502, 1511, 1519, 1527, 1536, 1545, 1555, 1562, 1571, 1582, 1591, 1601, 1611, 1619, 1627, 1634,
            1640, 1649, 1660, 1666, 1675, 1683, 1692, 1700, 1708, 1713, 1721, 1726, 1736, 1742, 1750, 1756,
            1761, 1769, 1775, 1784, 1793, 1803, 1818, 1834, 1854, 1873, 1893, 1908, 1916, 1928, 1936, 1944,
            1956, 1966, 1974, 1981, 1989, 1995, 2004, 2012, 2020, 2030, 2037, 2047, 2057, 2068, 2079, 2088,
            2096, 2105, 2116, 2126, 2134, 2145, 2156, 2161, 2168, 2175, 2186, 2194, 2202, 2215, 2224, 2238,
            2251, 2262, 2276, 2289, 2302, 2315, 2327, 2346, 2361, 2386, 2400, 2413, 2425, 2436, 2447, 2462,
            2474, 2484, 2494, 2508, 2519, 2528, 2541, 2556, 2565, 2574, 2585, 2596, 2601, 2611, 2619, 2626,
            2634, 2642, 2651, 2660, 2668, 2674, 2691, 2701, 2716, 2733, 2748, 2763, 2778, 2792, 2802, 2812,
            2819, 2823, 2828, 2835, 2845, 2850, 2853, 2858, 2867, 2876, 2888, 2899, 2911, 2923, 2933, 2952,
            2972, 2993, 3016, 3044, 3069, 3092, 3116, 3139, 3160, 3173, 3182, 3195, 3204, 3215, 3223, 3236,
            3248, 3258, 3266, 3274, 3281, 3288, 3296, 3303, 3312, 3323, 3330, 3337, 3347, 3355, 3364, 3371,
            3379, 3386, 3393, 3404, 3415, 3425, 3434, 3442, 3451, 3460, 3470, 3481, 3489, 3498, 3504, 3515,
            3524, 3534, 3540, 3549, 3556, 3564, 3569, 3577, 3584, 3588, 3596, 3607, 3614, 3621, 3629, 3638,
            3646, 3655, 3664, 3672, 3679, 3691, 3699, 3705, 3718, 3733, 3746, 3760, 3776, 3789, 3813, 3840,
            3865, 3891, 3915, 3942, 3971, 3987, 3997, 4013, 4032, 4054, 4064, 4069, 4080, 4090, 4099, 4106,
            4115, 4126, 4133, 4141, 4150, 4159, 4167, 4174, 4183, 4192, 4200, 4211, 4219, 4230, 4239, 4248,
            4257, 4265, 4273, 4283, 4288, 4295, 4304, 4317, 4324, 4336, 4348, 4359, 4373, 4386, 4399, 4415,
            4433, 4454, 4474, 4487, 4496, 4506, 4516, 4525, 4531, 4539, 4546, 4557, 4565, 4575, 4584, 4593,
            4599, 4607, 4612, 4617, 4624, 4631, 4646, 4666, 4682, 4706, 4727, 4750, 4767, 4785, 4811, 4829,
            4853, 4874, 4896, 4918, 4942, 4969, 4996, 5030, 5056, 5079, 5087, 5094, 5100, 5105, 5111, 5116,
            5126, 5130, 5136, 5143, 5151, 5156, 5162, 5169, 5178, 5186, 5193, 5200, 5209, 5218, 5223, 5230,
            5237, 5242, 5254, 5268, 5287, 5314, 5332, 5358, 5386, 5415, 5430, 5448, 5461, 5476, 5495, 5513,
            5543, 5571, 5597, 5617, 5642, 5673, 5703, 5728, 5759, 5801, 5830, 5855, 5883, 5910, 5932, 5964,
            5994, 6017, 6044, 6073, 6099, 6126, 6138, 6156, 6177, 6194, 6208, 6222
    };

    /** Ayah id of the first ayah of each juz. */
    private static final int[] JUZ_AYAH_ID = {
            1, 149, 260, 386, 517, 641, 751, 900, 1042, 1201, 1328, 1479, 1649, 1803, 2030, 2215,
            2484, 2674, 2876, 3215, 3386, 3564, 3733, 4090, 4265, 4511, 4706, 5105, 5242, 5673
    };

    /**
     * First ayah id of each surah, filled by the static block and scanned by suraOfAyahId.
     */
    private static final int[] SURA_AYAH_ID = new int[114];
    /**
     * First page of each surah, index 0 for surah 1.
     */
    public static final int[] SURA_PAGE_START = new int[114];
    /**
     * First page of each juz; it never decreases because the juz ids rise, and getJuzByPage relies
     * on that.
     */
    public static final int[] JUZ_PAGE_START = new int[30];
    /** The surahs of each juz, the one running on from the previous juz first. */
    public static final int[][] SURA_PER_JUZ = new int[30][];

    static {
        // Running id: surah 1 starts at 1, surah 2 at 1 + 7 = 8, surah 3 at 8 + 286 = 294.
        int id = 1;
        for (int s = 0; s < 114; s++) {
            SURA_AYAH_ID[s] = id;
            // PAGE_AYAH_ID is declared above this block, so it is already filled when pageOfAyahId
            // reads it here.
            SURA_PAGE_START[s] = pageOfAyahId(id);
            id += SURA_NUM_AYAHS[s];
        }
        // Runs after the surah loop because suraOfAyahId needs SURA_AYAH_ID to be complete.
        for (int j = 0; j < 30; j++) {
            JUZ_PAGE_START[j] = pageOfAyahId(JUZ_AYAH_ID[j]);
            int first = suraOfAyahId(JUZ_AYAH_ID[j]);
            // The last surah holds the ayah just before the next juz starts, and juz 30 runs to
            // 114. E.g. juz 1 covers ids 1..148, suraOfAyahId(148) is 2, so SURA_PER_JUZ[0] is {1,
            // 2}.
            int last = j < 29 ? suraOfAyahId(JUZ_AYAH_ID[j + 1] - 1) : 114;
            SURA_PER_JUZ[j] = new int[last - first + 1];
            for (int s = first; s <= last; s++) {
                SURA_PER_JUZ[j][s - first] = s;
            }
        }
    }

    /**
     * Returns the last page whose first ayah id is at most id. For id 8, PAGE_AYAH_ID[1] is 8, so
     * page moves to 2; PAGE_AYAH_ID[2] is 13, so the result is page 2. Ids below 1 give 1, ids
     * past the end give 604.
     */
    private static int pageOfAyahId(int id) {
        int page = 1;
        while (page < 604 && PAGE_AYAH_ID[page] <= id) {
            page++;
        }
        return page;
    }

    /**
     * Same scan over SURA_AYAH_ID: id 8 gives surah 2 because surah 2 starts at 8. The result is
     * 1-based and at most 114.
     */
    private static int suraOfAyahId(int id) {
        int sura = 1;
        while (sura < 114 && SURA_AYAH_ID[sura] <= id) {
            sura++;
        }
        return sura;
    }

    public static String getJuzTitle() {
        return "Juz";
    }

    /**
     * index is 0-based: 0 is Al Fatihah.
     */
    public static String getSuraName(int index) {
        // There is no bounds check; an index outside 0..113 throws ArrayIndexOutOfBoundsException.
        return SURA_NAMES[index];
    }

    /**
     * The surah of the page's first ayah, or -1 for a number that is no page.
     */
    public static int getSuraNumberFromPage(int page) {
        if (page < 1 || page > 604) {
            return -1;
        }
        // PAGE_AYAH_ID is 0-based, so page 1 reads slot 0.
        return suraOfAyahId(PAGE_AYAH_ID[page - 1]);
    }

    public static String getSuraNameFromPage(int page) {
        // Expects a page in 1..604, because getSuraNumberFromPage returns -1 for anything else.
        return SURA_NAMES[getSuraNumberFromPage(page) - 1];
    }

    /**
     * The number of the page's first ayah within its surah. Page 605, after the last page, gives
     * 1: what follows the last page is a surah's start.
     */
    public static int getFirstAyahFromPage(int page) {
        if (page > 604) {
            return 1;
        }
        int id = PAGE_AYAH_ID[page - 1];
        // Subtracts the surah's first id: page 3 starts at id 13 and surah 2 at id 8, giving 13 -
        // 8 + 1 = 6.
        return id - SURA_AYAH_ID[suraOfAyahId(id) - 1] + 1;
    }

    public static int getAyahCountFromNumberSurah(int surah) {
        // The surah number here is 1-based, unlike getSuraName's index.
        return SURA_NUM_AYAHS[surah - 1];
    }

    public static int getPageFromSuraAyah(int surah, int ayah) {
        // E.g. surah 2, ayah 6 is id 8 + 6 - 1 = 13, which pageOfAyahId places on page 3.
        return pageOfAyahId(SURA_AYAH_ID[surah - 1] + ayah - 1);
    }

    /**
     * A number outside 1..30 is taken as the nearest juz.
     */
    public static int getPageFromJuz(int juz) {
        // E.g. 0 becomes 1 and 31 becomes 30 before the 0-based lookup.
        return JUZ_PAGE_START[Math.min(Math.max(juz, 1), 30) - 1];
    }

    public static int getJuzByPage(int page) {
        int juz = 30;
        // Walks down from juz 30 to the first juz starting on or before page; pages before juz 1's
        // start still give 1.
        while (juz > 1 && JUZ_PAGE_START[juz - 1] > page) {
            juz--;
        }
        return juz;
    }

    /**
     * The surahs that have ayahs on the page, in order.
     */
    public static List<Integer> getListSurahFromPage(int page) {
        List<Integer> list = new ArrayList<>();
        // The page's last surah holds the ayah just before the next page, and page 604 runs to
        // 114. Page 2 starts at 8 and page 3 at 13, so last is suraOfAyahId(12) = 2 and the list
        // is [2].
        int last = page < 604 ? suraOfAyahId(PAGE_AYAH_ID[page] - 1) : 114;
        for (int s = getSuraNumberFromPage(page); s <= last; s++) {
            list.add(s);
        }
        return list;
    }
}
