/*
 * Immutable snapshot of the index player; every field is final and set once in the constructor.
 */
package id.fenvibex.android.dreamquran.entity;

/**
 * The index player's state: "PLAY" or "PAUSE", the surah label, ayah, reciter and download percent.
 */
public class MurottalState {
    private final String state;
    private final String surah;
    /**
     * ayah has no getter, so readers see only the state, surah label, reciter and download
     * percent.
     */
    private final int ayah;
    private final String reciter;
    private final int currentDownload;

    public MurottalState(String state, String surah, int ayah, String reciter, int currentDownload) {
        this.state = state;
        this.surah = surah;
        this.ayah = ayah;
        this.reciter = reciter;
        this.currentDownload = currentDownload;
    }

    public String getState() { return state; }
    public String getSurah() { return surah; }
    public String getReciter() { return reciter; }
    public int getCurrentDownload() { return currentDownload; }
}
