/*
 * Parses one purchase JSON string into its order id, SKU and purchase state, and keeps the raw
 * JSON and the signature exactly as passed in.
 */
package com.bridazo.cleaner.screen.subscribe.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (billing v3 INAPP_PURCHASE_DATA JSON) with its signature. */
public class Purchase {
    /** purchaseState of a paid purchase (1 is cancelled, 2 refunded). */
    static final int STATE_PURCHASED = 0;

    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string when orderId is absent.
        mOrderId = o.optString("orderId");
        // getString throws JSONException when productId is missing, so no Purchase exists without
        // a SKU.
        mSku = o.getString("productId");
        // An absent purchaseState counts as purchased (0).
        mPurchaseState = o.optInt("purchaseState", STATE_PURCHASED);
        mSignature = signature;
    }

    /**
     * The item type comes from the caller, not the JSON; Inventory.getOwnedSkus filters owned
     * purchases by it.
     */
    String getItemType() {
        return mItemType;
    }

    int getPurchaseState() {
        return mPurchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + ", order " + mOrderId + "): " + mOriginalJson;
    }
}
