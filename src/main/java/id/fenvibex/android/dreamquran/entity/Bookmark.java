/*
 * Plain holder of a bookmark's page, optional surah and ayah and its owning user; the numbers are
 * boxed, so an unset value stays null.
 */
package id.fenvibex.android.dreamquran.entity;

import java.util.Date;

/**
 * A bookmarked page, or one ayah of it. createdOn orders the bookmark list, newest first.
 */
public class Bookmark {
    private Integer id;
    private Integer page;
    private Integer surah;
    private Integer ayah;
    private String userId;
    /**
     * Stamped when the object is built, so a new bookmark counts as the newest until setCreatedOn
     * replaces it.
     */
    private Date createdOn = new Date();

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getPage() { return page; }
    public void setPage(Integer page) { this.page = page; }
    public Integer getSurah() { return surah; }
    public void setSurah(Integer surah) { this.surah = surah; }
    public Integer getAyah() { return ayah; }
    public void setAyah(Integer ayah) { this.ayah = ayah; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Date getCreatedOn() { return createdOn; }
    public void setCreatedOn(Date createdOn) { this.createdOn = createdOn; }
}
