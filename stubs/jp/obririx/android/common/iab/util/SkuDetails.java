/*
 * Part of the billing stand-in (see IabHelper): an item's details; the stand-in has no catalogue,
 * so title and description are the item id and the price is unknown.
 */
package jp.obririx.android.common.iab.util;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
