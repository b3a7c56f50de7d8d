package com.prideren.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and purchases found by one inventory query, keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Returns the listing of the SKU, or null if the service returned none. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** Returns the purchase of the SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.mSku, d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
