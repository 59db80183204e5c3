package com.bridazo.cleaner.screen.subscribe.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's store listing (one DETAILS_LIST JSON of getSkuDetails). */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mJson;

    SkuDetails(String json) throws JSONException {
        // The raw JSON is kept only for toString.
        mJson = json;
        JSONObject o = new JSONObject(json);
        // Only productId is required and throws JSONException when absent; the price strings
        // default to empty and the micros to 0.
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** Formatted price with its currency sign, e.g. "$1.99". */
    public String getPrice() {
        return mPrice;
    }

    /** Price in millionths of the currency unit: 1990000 for 1.99. */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /** ISO 4217 code, e.g. "USD". */
    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
