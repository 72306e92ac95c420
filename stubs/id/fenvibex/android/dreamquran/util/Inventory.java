// Stands in for the Play Billing sample's Inventory: the listings asked for and the items owned. Nothing
// here adds a purchase, so the stand-in store always answers unpaid.
package id.fenvibex.android.dreamquran.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addSkuDetails(SkuDetails details, String sku) {
        skuDetails.put(sku, details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
