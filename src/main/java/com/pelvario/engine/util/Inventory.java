package com.pelvario.engine.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by sku, as IabHelper's inventory query found them.
 */
public class Inventory {
    private final Map<String, Purchase> m_purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase of the same sku replaces the first but keeps its place in the order.
        m_purchases.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so callers cannot change the inventory.
        return new ArrayList<>(m_purchases.values());
    }
}
