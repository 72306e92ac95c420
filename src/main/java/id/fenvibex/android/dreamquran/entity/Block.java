package id.fenvibex.android.dreamquran.entity;

import androidx.room.Entity;

/**
 * One corner point of an ayah's outline on a page. block is the point's drawing order; left and
 * top are measured on an image of width x height.
 */
@Entity(tableName = "block", primaryKeys = {"page", "surah", "ayah", "block"})
public class Block {
    private int page;
    private int surah;
    private int ayah;
    private int block;
    private float left;
    private float top;
    private int width;
    private int height;

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public int getSurah() { return surah; }
    public void setSurah(int surah) { this.surah = surah; }
    public int getAyah() { return ayah; }
    public void setAyah(int ayah) { this.ayah = ayah; }
    public int getBlock() { return block; }
    public void setBlock(int block) { this.block = block; }
    public float getLeft() { return left; }
    public void setLeft(float left) { this.left = left; }
    public float getTop() { return top; }
    public void setTop(float top) { this.top = top; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
