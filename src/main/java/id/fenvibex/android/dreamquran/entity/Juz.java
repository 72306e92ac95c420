package id.fenvibex.android.dreamquran.entity;

/**
 * A juz of the download list: its pages run from start up to, not including, end.
 */
public class Juz {
    private int juz;
    private int start;
    private int end;
    private boolean checked;
    private int currentDownloaded;

    public int getJuz() { return juz; }
    public void setJuz(int juz) { this.juz = juz; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public int getCurrentDownloaded() { return currentDownloaded; }
    public void setCurrentDownloaded(int currentDownloaded) { this.currentDownloaded = currentDownloaded; }
}
