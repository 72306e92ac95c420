package id.fenvibex.android.dreamquran.common;

/**
 * The app's server addresses, all under one root read once from the system property
 * "dreamquran.server" (default http://localhost:8080/, the stand-in server on this machine).
 */
public class ApplicationConstants {
    private static final String ROOT = root(System.getProperty("dreamquran.server", "http://localhost:8080/"));

    public static final String BASE_SERVER = ROOT + "quran/";
    public static final String SERVER_MUROTTAL = ROOT + "murottal/";
    public static final String INTERSTITIAL_SERVER = ROOT + "interstitial.json";
    public static final String REGISTER_SERVER = ROOT + "register";
    public static final String BLOCK_AYAH_SERVER = ROOT;

    private static String root(String server) {
        return server.endsWith("/") ? server : server + "/";
    }
}
