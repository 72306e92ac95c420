/*
 * Plain holder of one reading record for a page on a day, tied to a user.
 */
package id.fenvibex.android.dreamquran.entity;

import java.util.Date;

/**
 * One page read on a day: date as yyyyMMdd, timeConsume in minutes.
 */
public class DailyReport {
    private Integer id;
    /**
     * Dates packed as yyyyMMdd compare in calendar order as plain ints.
     */
    private int date;
    private int page;
    private double timeConsume;
    /**
     * Stamped when the object is built, not when the reading happened.
     */
    private Date createdOn = new Date();
    private String userId;

    public int getDate() { return date; }
    public void setDate(int date) { this.date = date; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public double getTimeConsume() { return timeConsume; }
    public void setTimeConsume(double timeConsume) { this.timeConsume = timeConsume; }
    public Date getCreatedOn() { return createdOn; }
    public void setCreatedOn(Date createdOn) { this.createdOn = createdOn; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
}
