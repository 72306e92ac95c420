// Stands in for the Play Billing sample's Purchase: one owned item. The billing stand-in never makes one.
package id.fenvibex.android.dreamquran.util;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final boolean autoRenewing;

    Purchase(String sku, String orderId, boolean autoRenewing) {
        this.sku = sku;
        this.orderId = orderId;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
