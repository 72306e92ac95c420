package id.fenvibex.android.dreamquran.entity;

/**
 * The body posted to the register server: this install's push registration id.
 */
public class User {
    private String regID;

    public void setRegID(String regID) { this.regID = regID; }
}
