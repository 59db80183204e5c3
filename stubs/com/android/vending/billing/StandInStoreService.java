// Stand-in for the store's (Google Play's) in-app billing service, which can't be had here. It is not
// declared in the app manifest; whoever starts the app under Robolectric registers its binder for the
// store's bind intent:
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       StandInStoreService.bindIntent(), StandInStoreService.componentName(), StandInStoreService.binder());
// It answers unpaid: subscriptions are supported, it offers the SKU details its creator gives it
// (offerSubscription), it reports no purchases, and its buy flow ends unpaid (getBuyIntent answers
// BILLING_RESPONSE_RESULT_USER_CANCELED, as the store does when its payment sheet is closed without
// paying). Only a test's own reportPurchase(...) call makes it report a purchase.
package com.android.vending.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInStoreService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final String SUBS = "subs";

    /** Subscription SKU id to its details JSON. */
    private static final Map<String, String> sSubscriptions = new LinkedHashMap<>();
    /** Owned subscriptions as {productId, purchase JSON, signature}; filled only by reportPurchase. */
    private static final List<String[]> sPurchases = new ArrayList<>();
    private static IBinder sBinder;

    /** The intent the app binds the store's billing service with. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
    }

    public static ComponentName componentName() {
        return new ComponentName(STORE_PACKAGE, StandInStoreService.class.getName());
    }

    public static synchronized IBinder binder() {
        if (sBinder == null) sBinder = new Store();
        return sBinder;
    }

    /** Offers a subscription, e.g. ("sub_week", "$1.99", 1990000, "USD"). */
    public static synchronized void offerSubscription(String sku, String price, long priceAmountMicros,
                                                      String currencyCode) {
        try {
            JSONObject o = new JSONObject()
                    .put("productId", sku)
                    .put("type", SUBS)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode)
                    .put("title", sku)
                    .put("description", sku);
            sSubscriptions.put(sku, o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests only: from now on the store lists this subscription purchase (the v3 purchase JSON,
     * with at least "productId") with the given base64 signature as owned.
     */
    public static synchronized void reportPurchase(String purchaseJson, String signature) {
        String sku;
        try {
            sku = new JSONObject(purchaseJson).optString("productId");
        } catch (JSONException e) {
            sku = "";
        }
        sPurchases.add(new String[]{sku, purchaseJson, signature});
    }

    /** Forgets the offered SKUs and the reported purchases. */
    public static synchronized void reset() {
        sSubscriptions.clear();
        sPurchases.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder();
    }

    private static class Store extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            boolean known = SUBS.equals(type) || "inapp".equals(type);
            return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle out = new Bundle();
            ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (apiVersion < 3 || asked == null) {
                out.putInt("RESPONSE_CODE", apiVersion < 3 ? RESULT_BILLING_UNAVAILABLE : 5 /* developer error */);
                return out;
            }
            ArrayList<String> details = new ArrayList<>();
            synchronized (StandInStoreService.class) {
                for (String sku : asked) {
                    String json = SUBS.equals(type) ? sSubscriptions.get(sku) : null;
                    if (json != null) details.add(json);
                }
            }
            out.putInt("RESPONSE_CODE", RESULT_OK);
            out.putStringArrayList("DETAILS_LIST", details);
            return out;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle out = new Bundle();
            // No BUY_INTENT is returned here, unlike the store, which answers RESULT_OK with a
            // BUY_INTENT PendingIntent and reports a closed payment sheet only in the activity
            // result's RESPONSE_CODE.
            out.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return out;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if (SUBS.equals(type)) {
                synchronized (StandInStoreService.class) {
                    for (String[] p : sPurchases) {
                        items.add(p[0]);
                        data.add(p[1]);
                        signatures.add(p[2]);
                    }
                }
            }
            Bundle out = new Bundle();
            out.putInt("RESPONSE_CODE", apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
            out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return out;
        }
    }
}
