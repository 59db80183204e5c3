/*
 * startSetup binds the service, and a worker thread runs the support check; the posted result sets
 * mSetupDone, which the query and purchase calls require. Those calls take the single async slot
 * through flagStartAsync. An inventory query frees it when its thread posts back, while a purchase
 * flow holds it until handleActivityResult. mService is shared with the worker threads and may be
 * cleared under them on disconnect or dispose. The slot flags live under mAsyncLock, and
 * disposeWhenFinished defers its release until the slot is free.
 */
package com.bridazo.cleaner.screen.subscribe.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the store's in-app billing service (API version 3): binds it, checks that subscriptions
 * are supported, queries owned purchases (each verified against the app's public key; one that
 * fails is not owned) and SKU details, and runs the buy flow. One asynchronous operation runs at a
 * time; binder work runs on a background thread and listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    // Store response codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // This helper's own error codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper codes count down from -1001 in step with the helper array in describe, which
     * finds each by -1001 minus the code; -1007 is not used here but keeps its slot there.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    /**
     * getSkuDetails is asked for at most this many SKUs per call; for example 45 SKUs go out as
     * batches of 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inventory is null whenever the result is a failure, since the query builds none then.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * purchase is null unless the result is a success from handleActivityResult.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** A failed step inside an operation, carrying the result to report. */
    private static class IabFailure extends Exception {
        /**
         * The result the operation's listener receives; the message is shared with the exception.
         */
        final IabResult result;

        IabFailure(int response, String message) {
            super(message);
            result = new IabResult(response, message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every listener call is posted through this handler, so listeners run on the main thread
     * whatever thread finished the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mAsyncLock = new Object();

    private boolean mDebugLog;
    /**
     * Volatile because worker threads read it through service() while the main thread may null it
     * on disconnect or dispose.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * True only when bindService accepted the connection, so dispose unbinds only what was bound.
     */
    private boolean mBound;
    /**
     * Makes startSetup one-shot: a second call throws even when the first setup failed.
     */
    private boolean mSetupStarted;
    /**
     * Set only by the posted setup result, cleared on disconnect and dispose; query and purchase
     * calls check it first.
     */
    private volatile boolean mSetupDone;
    /**
     * Checked before each listener call, so nothing is reported once dispose has run.
     */
    private volatile boolean mDisposed;
    /**
     * Nulled by finishSetup, so the setup listener hears at most one result.
     */
    private OnIabSetupFinishedListener mSetupListener;

    // Guarded by mAsyncLock.
    private boolean mAsyncInProgress;
    /**
     * Named in the exception thrown when a second operation is asked for.
     */
    private String mAsyncOperation = "";
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync disposes when it sees it.
     */
    private boolean mDisposeAfterAsync;

    // The running purchase flow.
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for its activity result; handleActivityResult and
     * disposeWhenFinished test it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private String mPurchasingItemType;

    /** @param base64PublicKey the app's X.509 RSA public key from the store console, base64-encoded */
    public IabHelper(Context context, String base64PublicKey) {
        // Prefers the application context, so the helper does not keep the caller's activity for
        // binding and package lookups.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service and checks billing v3 with subscriptions. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupStarted) throw new IllegalStateException("IAB helper is already set up.");
        mSetupStarted = true;
        mSetupListener = listener;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, leaving the helper disposed.
                if (mDisposed) return;
                final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                // A binder that gives no interface counts as billing unavailable, reported without
                // starting the check.
                if (service == null) {
                    finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                // Stored before the check so later operations find it through service(); the check
                // itself uses the local reference.
                mService = service;
                // isBillingSupported is a blocking binder call, so it runs on its own thread and
                // only the result is posted to the main thread.
                new Thread(() -> {
                    IabResult checked = checkBillingSupported(service);
                    mMainHandler.post(() -> {
                        IabResult result = checked;
                        // If the service disconnected while the check ran, mService is null; a
                        // success is turned into a failure so mSetupDone is not set true over a
                        // lost service.
                        if (result.isSuccess() && mService == null) {
                            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service lost.");
                        }
                        mSetupDone = result.isSuccess();
                        finishSetup(result);
                    });
                }, "IabHelper-setup").start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service process goes away; the listener hears this only if setup
                // had not reported yet, since finishSetup has cleared it otherwise.
                mService = null;
                mSetupDone = false;
                finishSetup(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected."));
            }
        };
        boolean bound;
        try {
            // The explicit store package makes the bind target only the store's billing service.
            bound = mContext.bindService(new Intent(BIND_ACTION).setPackage(STORE_PACKAGE), mConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A SecurityException from binding is treated like a refused bind.
            bound = false;
        }
        mBound = bound;
        // Posted rather than called, so the listener runs after startSetup returns, as it does on
        // the connected paths.
        if (!bound) {
            mMainHandler.post(() -> finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.")));
        }
    }

    private IabResult checkBillingSupported(IInAppBillingService service) {
        String pkg = mContext.getPackageName();
        try {
            // One-time billing support is checked first, and its store code is returned unchanged
            // when it fails.
            int response = service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            response = service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_SUBS);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A subscription failure maps to the helper's own code; the store's answer goes
                // into the message, for example store code 3 reads "store answered 3:Billing
                // Unavailable".
                return new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                        "Subscriptions are not available (store answered " + describe(response) + ").");
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException | RuntimeException e) {
            // RuntimeException is caught too, so any failure of the binder calls becomes a failed
            // setup instead of killing the worker thread.
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
        }
    }

    /** Reports the setup result once (main thread), unless disposed. */
    private void finishSetup(IabResult result) {
        // The listener is taken and cleared before the call, so a later result such as a
        // disconnect after success is only logged.
        OnIabSetupFinishedListener listener = mSetupListener;
        mSetupListener = null;
        logDebug("Setup finished: " + result);
        if (listener != null && !mDisposed) listener.onIabSetupFinished(result);
    }

    /** Same as {@code queryInventoryAsync(true, null, null, listener)}: owned items with their details. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Queries the owned one-time products and subscriptions and, if {@code querySkuDetails}, the
     * details of those plus of {@code moreItemSkus} (one-time products) and {@code moreSubsSkus}.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The disposed and setup checks come before the slot is taken, so a throwing check leaves
        // the slot free.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service calls block, so the whole query runs on a worker thread.
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
            } catch (IabFailure e) {
                result = e.result;
            }
            final IabResult resultF = result;
            final Inventory inventoryF = inventory;
            mMainHandler.post(() -> {
                // The slot is freed on the main thread before the listener runs, so the listener
                // may start the next operation; if a dispose was deferred it happens here and
                // mDisposed then silences the listener.
                flagEndAsync();
                if (!mDisposed && listener != null) listener.onQueryInventoryFinished(resultF, inventoryF);
            });
        }, "IabHelper-inventory").start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus) throws IabFailure {
        Inventory inventory = new Inventory();
        try {
            // Owned purchases of both types are read before any details, so querySkuDetails can
            // include every owned SKU.
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            queryPurchases(inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
                querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        } catch (RemoteException | RuntimeException e) {
            // Any failure aborts the whole query; the caller gets this result and a null
            // inventory, never a partial one.
            throw new IabFailure(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabFailure(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabFailure {
        String continuationToken = null;
        do {
            // One page per call: the loop repeats with the returned continuation token until it is
            // null or empty.
            Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), itemType,
                    continuationToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabFailure(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> items = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Data and signatures are paired by index, so lists of different lengths fail the
            // whole query.
            if (items == null || data == null || signatures == null || data.size() != signatures.size()) {
                throw new IabFailure(IABHELPER_BAD_RESPONSE,
                        "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < data.size(); i++) {
                // An entry whose signature does not verify is logged and skipped without failing
                // the query.
                if (!verifyPurchase(data.get(i), signatures.get(i))) {
                    Log.w(TAG, "Purchase signature verification FAILED; not counted as owned: " + data.get(i));
                    continue;
                }
                Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                // Only entries in the purchased state are added; any other state is dropped.
                if (purchase.getPurchaseState() == Purchase.STATE_PURCHASED) inventory.addPurchase(purchase);
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException, IabFailure {
        // The LinkedHashSet drops SKUs listed both as owned and in moreSkus, keeping owned SKUs
        // first in their order.
        Set<String> skus = new LinkedHashSet<>(inventory.getOwnedSkus(itemType));
        if (moreSkus != null) skus.addAll(moreSkus);
        List<String> all = new ArrayList<>(skus);
        // For example 45 SKUs give from values 0, 20 and 40, and the last batch runs from 40 to
        // min(45, 60), so 5 SKUs.
        for (int from = 0; from < all.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(ITEM_ID_LIST,
                    new ArrayList<>(all.subList(from, Math.min(all.size(), from + SKU_DETAILS_BATCH))));
            Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            int response = responseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabFailure(response, "Error querying SKU details.");
            }
            ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
            if (list == null) {
                throw new IabFailure(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned no detail list.");
            }
            // Details from every batch go into the same inventory, which holds those of both
            // types.
            for (String json : list) inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * Starts the store's buy flow for a subscription; the result arrives through
     * {@link #handleActivityResult}, or at once through {@code listener} if the flow can't start.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // As in the query, the checks run before the slot is taken.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS,
                    extraData);
            int response = responseCode(buy);
            // The buy intent is only read when the store answered OK.
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? (PendingIntent) buy.getParcelable(BUY_INTENT) : null;
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item.");
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "The store returned no buy intent.");
            } else {
                // Stored before the activity starts; the slot stays taken until
                // handleActivityResult matches this request code.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = ITEM_TYPE_SUBS;
                // This returns at once; the outcome comes to the activity's result callback, which
                // hands it to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException | RuntimeException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        } catch (IabFailure e) {
            failure = e.result;
        }
        // Every failure path ends here: the slot is freed and the listener is told at once with no
        // purchase.
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null && !mDisposed) listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Reads the store's buy flow result. Returns false when {@code requestCode} is not the running
     * purchase flow's; otherwise reports the (verified) purchase or the failure to its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code, or no waiting flow (for example after dispose), returns false and
        // leaves the result to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The flow is ended before any parsing, so each outcome below frees the slot exactly once;
        // if a dispose was deferred, the listener is then silenced.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            // Without data only the result code can be read: a cancel is the user's, anything else
            // is a bad response.
            result = resultCode == Activity.RESULT_CANCELED
                    ? new IabResult(IABHELPER_USER_CANCELLED, "User canceled.")
                    : new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else {
            Bundle extras = data.getExtras();
            int response;
            try {
                // Null extras, or a RESPONSE_CODE of another type, both count as a bad response
                // instead of throwing.
                response = responseCode(extras);
            } catch (IabFailure e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            String purchaseData = extras == null ? null : extras.getString(INAPP_PURCHASE_DATA);
            String signature = extras == null ? null : extras.getString(INAPP_DATA_SIGNATURE);
            // A success needs RESULT_OK and a store OK together; for example RESULT_OK with store
            // code 7 gives a result with code 7 and "Problem purchasing item."
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature.");
                } else if (!verifyPurchase(purchaseData, signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    try {
                        // The item type stored by launchSubscriptionPurchaseFlow, so subscriptions
                        // here.
                        purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase result: " + result);
        if (!mDisposed) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Releases the service once the running operation ends (at once if none runs, or if the running
     * one is a purchase flow waiting for its activity). No listener is called after that.
     */
    public void disposeWhenFinished() {
        synchronized (mAsyncLock) {
            // Only a running query defers. A purchase flow waiting for its activity is disposed at
            // once, and since dispose nulls mPurchaseListener, its later handleActivityResult
            // returns false.
            if (mAsyncInProgress && mPurchaseListener == null) {
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    private void dispose() {
        synchronized (mAsyncLock) {
            // The slot is freed and mDisposed set before unbinding, so callbacks already posted by
            // worker threads find the helper disposed and call no listener.
            mAsyncInProgress = false;
            mDisposeAfterAsync = false;
        }
        mDisposed = true;
        mSetupDone = false;
        if (mBound && mConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection the system no
                // longer holds; that case is ignored.
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException ignored) {
                // not bound any more
            }
        }
        mBound = false;
        // A worker thread still running now gets a RemoteException from service(), and its result
        // is not reported.
        mService = null;
        mConnection = null;
        mSetupListener = null;
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            // Only one operation at a time; the caller gets this exception and nothing starts.
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncInProgress = true;
            mAsyncOperation = operation;
        }
    }

    private void flagEndAsync() {
        boolean disposeNow;
        synchronized (mAsyncLock) {
            // The deferred-dispose flag is read under the lock, and dispose runs after leaving it.
            mAsyncInProgress = false;
            mAsyncOperation = "";
            disposeNow = mDisposeAfterAsync;
        }
        if (disposeNow) dispose();
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    private void checkSetupDone(String operation) {
        // Setup counts as done only when the check succeeded and the service is still connected.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform: " + operation);
    }

    private IInAppBillingService service() throws RemoteException {
        IInAppBillingService service = mService;
        // A lost service becomes a RemoteException, so callers report it through their
        // remote-exception handling.
        if (service == null) throw new RemoteException("Billing service lost.");
        return service;
    }

    /** RESPONSE_CODE of a store bundle; a missing code means OK (as the store sends it). */
    private static int responseCode(Bundle bundle) throws IabFailure {
        if (bundle == null) throw new IabFailure(IABHELPER_BAD_RESPONSE, "The store returned no bundle.");
        Object code = bundle.get(RESPONSE_CODE);
        // A missing code counts as OK, an Integer is returned as is and a Long is narrowed, for
        // example 5L gives 5; any other type is a bad response.
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) (long) (Long) code;
        throw new IabFailure(IABHELPER_BAD_RESPONSE, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
    }

    /** True when {@code signature} is a valid SHA1withRSA signature of {@code signedData} by the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty purchase, signature or key fails at once, without touching the crypto
        // providers.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call, so this method keeps no key state.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    static String describe(int code) {
        String[] store = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable",
                "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        String[] helper = {"Remote exception", "Bad response received", "Purchase signature verification failed",
                "Send intent failed", "User cancelled", "Unknown purchase response", "Missing token",
                "Unknown error", "Subscriptions not available"};
        // Store codes index the first array directly, for example 3 gives "3:Billing Unavailable".
        if (code >= 0 && code < store.length) return code + ":" + store[code];
        // Helper codes count down from -1001, for example -1003 gives index 2 and "-1003:Purchase
        // signature verification failed"; any code outside both ranges, such as 100, gives
        // "100:Unknown".
        int i = -1001 - code;
        if (i >= 0 && i < helper.length) return code + ":" + helper[i];
        return code + ":Unknown";
    }

    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }
}
