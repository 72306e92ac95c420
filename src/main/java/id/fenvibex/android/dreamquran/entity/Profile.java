package id.fenvibex.android.dreamquran.entity;

/**
 * A Google account added in Settings; userId names its Firebase node and prefs file.
 */
public class Profile {
    private Integer id;
    private String loginId;
    private String name;
    private String tokenId;
    private String userId;

    public String getLoginId() { return loginId; }
    public void setLoginId(String loginId) { this.loginId = loginId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setTokenId(String tokenId) { this.tokenId = tokenId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
}
