/*
 * Part of the billing stand-in (see IabHelper): the purchases owned, each with its item's details.
 */
package jp.obririx.android.common.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Details are known only for an item owned. */
    public SkuDetails getSkuDetails(String sku) {
        return purchases.containsKey(sku) ? new SkuDetails(sku) : null;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    synchronized void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    synchronized void remove(String sku) {
        purchases.remove(sku);
    }

    synchronized void clear() {
        purchases.clear();
    }

    synchronized Inventory copy() {
        Inventory inventory = new Inventory();
        inventory.purchases.putAll(purchases);
        return inventory;
    }
}
