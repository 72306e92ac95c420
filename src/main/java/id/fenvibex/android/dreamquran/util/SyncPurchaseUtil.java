package id.fenvibex.android.dreamquran.util;

/**
 * The billing key of the sync subscription. The real key is not had here: a placeholder stands
 * in its place and nothing decodes it.
 */
public class SyncPurchaseUtil {
    public static final String base64EncodedPublicKey = "BILLING_PUBLIC_KEY_PLACEHOLDER";

    /**
     * No billing connection is held here (IabViewModel owns its helper), so nothing is left to release.
     */
    public static void dispose() {
    }
}
