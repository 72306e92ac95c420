/*
 * Plain holder of a pushed message: its raw JSON, a link, a type and whether it has been shown.
 */
package id.fenvibex.android.dreamquran.entity;

/**
 * A pushed message waiting to be shown by InterstitialActivity.
 */
public class Event {
    /**
     * id has a getter but no setter in this class.
     */
    private Integer id;
    private String json;
    private String url;
    private String type;
    /**
     * Write-only here: only setShowed exists.
     */
    private boolean showed;

    public Integer getId() { return id; }
    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setShowed(boolean showed) { this.showed = showed; }
}
