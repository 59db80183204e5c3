package com.bridazo.cleaner.screen.subscribe.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SKU details and the owned (signature-verified) purchases found by an inventory query. */
public class Inventory {
    /**
     * Keyed by SKU, so a later entry for the same SKU replaces the earlier one in either map.
     */
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** The details of {@code sku}, or null when the store gave none. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** The owned purchase of {@code sku}, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    List<String> getOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        // The list follows HashMap iteration, so its order is not defined; a null itemType matches
        // nothing.
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
