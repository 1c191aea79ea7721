package com.elladex.ato3.util;

import java.util.HashMap;
import java.util.Map;

/** What a query found: product details and verified owned purchases, by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Null when the store gave no details for the SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return this.mSkuMap.get(sku);
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return this.mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        this.mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        this.mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
