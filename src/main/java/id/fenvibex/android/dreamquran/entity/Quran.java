package id.fenvibex.android.dreamquran.entity;

/**
 * A row of the index: a juz header (number = juz) or a surah (number = its page).
 */
public class Quran {
    public String text;
    public boolean isJuz;
    public int number;
    public int surah;
    public int ayah;
    public boolean isPlaying;
    public int downloading;

    public Quran(String text, boolean isJuz, int number, int surah) {
        this.text = text;
        this.isJuz = isJuz;
        this.number = number;
        this.surah = surah;
    }
}
