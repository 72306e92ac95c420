/*
 * Plain holder that pairs a surah and ayah number with the text of its translation; both numbers
 * are boxed and may be null.
 */
package id.fenvibex.android.dreamquran.entity;

/**
 * The translation of one ayah.
 */
public class Terjemah {
    private Integer surah;
    private Integer ayah;
    private String terjemah;

    public Integer getSurah() { return surah; }
    public void setSurah(Integer surah) { this.surah = surah; }
    public Integer getAyah() { return ayah; }
    public void setAyah(Integer ayah) { this.ayah = ayah; }
    public String getTerjemah() { return terjemah; }
    public void setTerjemah(String terjemah) { this.terjemah = terjemah; }
}
