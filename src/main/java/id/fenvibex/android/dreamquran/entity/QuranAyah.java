/*
 * Room entity of the quran_ayah table; its fields and column names must match the schema
 * QuranDatabase_Impl creates and validates, or opening the database fails.
 */
package id.fenvibex.android.dreamquran.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import id.fenvibex.android.dreamquran.R;

/**
 * One ayah with its text, transliteration (latin) and the Indonesian and English translations.
 */
@Entity(tableName = "quran_ayah")
public class QuranAyah {
    @PrimaryKey
    @NonNull
    private Integer id;
    private Integer surah;
    private Integer ayah;
    private Integer juz;
    private Integer page;
    private String arabic;
    private String latin;
    /**
     * The Java names differ from the column names, so the mapping is fixed here; dropping it would
     * change the column the validator expects.
     */
    @ColumnInfo(name = "translate_id")
    private String translateId;
    @ColumnInfo(name = "translate_en")
    private String translateEn;

    /**
     * The translation in the context's app language: Indonesian for "in", English otherwise.
     */
    public String getTranslate(Context context) {
        // Keyed on the locale string resource of the context's current configuration: "in" returns
        // translateId, and any other value returns translateEn, which may be null.
        return "in".equals(context.getString(R.string.locale)) ? translateId : translateEn;
    }

    public void setId(Integer id) { this.id = id; }
    public Integer getSurah() { return surah; }
    public void setSurah(Integer surah) { this.surah = surah; }
    public Integer getAyah() { return ayah; }
    public void setAyah(Integer ayah) { this.ayah = ayah; }
    public void setJuz(Integer juz) { this.juz = juz; }
    public void setPage(Integer page) { this.page = page; }
    public void setArabic(String arabic) { this.arabic = arabic; }
    public void setLatin(String latin) { this.latin = latin; }
    public void setTranslateId(String translateId) { this.translateId = translateId; }
    public void setTranslateEn(String translateEn) { this.translateEn = translateEn; }
}
