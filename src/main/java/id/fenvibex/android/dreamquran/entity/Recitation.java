package id.fenvibex.android.dreamquran.entity;

/**
 * A reciter: url is its folder on the recitation server.
 */
public class Recitation {
    private String name;
    private String desc;
    private String url;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
