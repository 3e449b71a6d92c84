/*
 * Part of the billing stand-in (see IabHelper): a purchase, its receipt (the order as JSON, with
 * the developer payload) and its signature (empty: the stand-in holds no signing key).
 */
package jp.obririx.android.common.iab.util;

public class Purchase {
    private final String sku;
    private final String receipt;
    private final String signature;

    Purchase(String sku, String receipt, String signature) {
        this.sku = sku;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}
