package id.fenvibex.android.dreamquran.entity;

/**
 * One ayah of a recitation playlist and the page it is on.
 */
public class Ayah {
    private int surah;
    private int ayah;
    private int page;

    public int getSurah() { return surah; }
    public void setSurah(int surah) { this.surah = surah; }
    public int getAyah() { return ayah; }
    public void setAyah(int ayah) { this.ayah = ayah; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
}
