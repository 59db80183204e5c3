/*
 * Shows a paywall for a weekly and a yearly subscription through IabHelper and records in
 * KeyStorage whether the user is subscribed. onCreate wires the buttons and starts helper setup. A
 * successful setup registers a purchases-updated receiver and runs an inventory query that fills
 * in prices and decides the subscription state. Purchases started by the buttons return through
 * onActivityResult to the helper, which then calls PurchaseFinishListener. How the screen is left
 * depends on mIsNeedLaunchMain: it either opens OptimizerActivity or finishes back to the caller.
 * A null mHelper marks an activity that has already been destroyed.
 */
package com.bridazo.cleaner.screen.subscribe;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bridazo.cleaner.Delegate;
import com.bridazo.cleaner.R;
import com.bridazo.cleaner.repository.KeyStorage;
import com.bridazo.cleaner.screen.OptimizerActivity;
import com.bridazo.cleaner.screen.privacy.PrivacyActivity;
import com.bridazo.cleaner.screen.subscribe.purchase.IabBroadcastReceiver;
import com.bridazo.cleaner.screen.subscribe.purchase.IabHelper;
import com.bridazo.cleaner.screen.subscribe.purchase.IabResult;
import com.bridazo.cleaner.screen.subscribe.purchase.Inventory;
import com.bridazo.cleaner.screen.subscribe.purchase.Purchase;
import com.bridazo.cleaner.screen.subscribe.purchase.SkuDetails;
import com.bridazo.cleaner.screen.utils.YandexHelper;
import com.bridazo.cleaner.screen.watch_video.WatchVideoActivity;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Currency;

import javax.inject.Inject;

public class SubscribeActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener, View.OnClickListener {

    /**
     * Boolean intent extra read in onCreate; if it is absent, the value defaults to true.
     */
    private static final String EXTRA_MAIN = "main";
    /**
     * The two product ids are both queried and sold here; anywhere a SKU is mapped, anything that
     * is not SKU_YEAR is treated as SKU_WEEK.
     */
    static final String SKU_YEAR = "sub_year";
    static final String SKU_WEEK = "sub_week";
    static final String TAG = "SubscriptionActivity";
    private final static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsKWjyS+bGCaCEmL8ckygb17EnS9+uaBi2/77NLeppZRzk/PoA13MjMz/oTg86c2Rr/h0dxo5hccyy1H4ZFHZNfoLSiiPMlIsoF+MeNbV85lvemWD8yd2KA7f4vEF8zKsRw391X2qR0yDvzyRzGME9A4IjxN8YiVtO3EZAtMV77pOfy70Su8hKi9uP5o2Xq7koVJ5YSf6FG5cX/HHU3Qsvffr2l+7lOLUiSjNtUIvmogrvIlMdVVXmTwx1XurAAnuAQa/OCIzzEpD47BSU0zNSOMEdWa/UAOLbDJrGxx6DKG7dRP+BlVe6C0G4jQgIToiF0QXG796XxZTO0l70oJXMwIDAQAB";
    /**
     * Only results carrying this request code are forwarded to the billing helper in
     * onActivityResult.
     */
    public static final int RC_PURCHASE = 10001;
    /**
     * On return from WatchVideoActivity, only the stored subscription flag is checked; the result
     * code is ignored.
     */
    public static final int RC_WATCH_VIDEO = 100;

    /**
     * Set to null in onDestroy; every async callback checks for null first and stops, because the
     * activity is gone.
     */
    private IabHelper mHelper;
    public static final String EXTRA_TYPE = "type";

    /**
     * Injected at the top of onCreate, before super.onCreate, so it is set before any listener or
     * callback can call save.
     */
    @Inject
    KeyStorage keyStorage;

    private LinearLayout mScreenMain;
    private TextView mTvWeek;
    private TextView mTvYear;
    private TextView mTvText;
    private TextView mTvPrice;
    private ProgressBar mProgressBar;
    private ImageView mIvClose;
    private boolean mIsNeedLaunchMain = true;
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Last successful inventory. handlePurchase needs it for price and currency, so revenue is not
     * reported while it is still null.
     */
    private Inventory mInventory;

    // Does the user have an active subscription?
    private boolean mIsSubscribe = false;

    /**
     * The flag decides whether finishing this screen opens OptimizerActivity (true) or returns to
     * the caller (false).
     */
    public static Intent makeIntent(AppCompatActivity activity, boolean isNeedLaunchMain) {
        Intent starter = new Intent(activity, SubscribeActivity.class);
        starter.putExtra(EXTRA_MAIN, isNeedLaunchMain);
        return starter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((Delegate) getApplicationContext()).getComponent().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        // A missing extra behaves like true, so the screen then always leads to OptimizerActivity.
        mIsNeedLaunchMain = getIntent().getBooleanExtra(EXTRA_MAIN, true);

        mProgressBar = findViewById(R.id.progressBar);
        mScreenMain = findViewById(R.id.llMain);
        mTvWeek = findViewById(R.id.tvWeek);
        mTvYear = findViewById(R.id.tvYear);
        mTvText = findViewById(R.id.tvText);
        mIvClose = findViewById(R.id.ivClose);
        mTvPrice = findViewById(R.id.tvPrice);

        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrivacyClick();
            }
        });

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity();
            }
        });

        findViewById(R.id.tvWatchVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back to onActivityResult under RC_WATCH_VIDEO.
                startActivityForResult(new Intent(SubscribeActivity.this, WatchVideoActivity.class), RC_WATCH_VIDEO);
            }
        });

        // All three buttons share onClick. Only btnSubscribeYear maps to the yearly SKU, so both
        // week buttons buy the weekly one.
        findViewById(R.id.btnSubscribeWeek).setOnClickListener(this);
        findViewById(R.id.btnSubscribeWeek2).setOnClickListener(this);
        findViewById(R.id.btnSubscribeYear).setOnClickListener(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        startHelperSetup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexHelper.INSTANCE.reportScreen("Subscribe Screen");
    }

    private void startHelperSetup() {
        Log.d(TAG, "Starting setup.");
        // Hides the content and the close button until setup and the first inventory query finish.
        // The back button still works.
        setWaitScreen(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // On a setup failure the screen is left at once; complain only logs.
                    launchActivity();
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    launchActivity();
                    return;
                }

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver is registered after IabHelper is set up, but before the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(SubscribeActivity.this);
                // Purchase-update broadcasts with this action trigger receivedBroadcast. The
                // receiver exists only after a successful setup, which is why onDestroy checks it
                // for null before unregistering.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                ArrayList<String> moreSkus = new ArrayList<String>();
                // Both SKUs are requested so the inventory carries their SkuDetails with display
                // prices.
                moreSkus.add(SKU_YEAR);
                moreSkus.add(SKU_WEEK);
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // The result arrives in mGotInventoryListener, which may also close the
                    // screen.
                    mHelper.queryInventoryAsync(true, null, moreSkus, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // The screen is left whatever mIsNeedLaunchMain says; hiding the wait screen
                    // afterwards only matters while the finishing activity is still visible.
                    launchActivity();
                    setWaitScreen(false);
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close icon, so leaving always follows the mIsNeedLaunchMain rule.
        launchActivity();
    }

    public void onPrivacyClick() {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    /**
     * In both branches the next screen is started and this one finished; only the order of the two
     * calls differs.
     */
    private void launchActivity() {
        if (mIsNeedLaunchMain) {
            startActivity(new Intent(this, OptimizerActivity.class));
            finish();
        } else {
            finish();
            startActivity(new Intent(this, WatchVideoActivity.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when setup failed or never finished, in which case nothing was registered.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Clearing the field right after disposal is what later callbacks test to detect a
            // destroyed activity.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }


    /**
     * Used for the first query and again after every purchase broadcast, so each run overwrites
     * the stored subscription flag and may navigate away.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                // If the helper was disposed and the screen returns to a caller, nothing happens,
                // since the activity is already finishing.
                if (mIsNeedLaunchMain) {
                    startActivity(new Intent(SubscribeActivity.this, OptimizerActivity.class));
                    finish();
                }
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                if (mIsNeedLaunchMain) {
                    startActivity(new Intent(SubscribeActivity.this, OptimizerActivity.class));
                    finish();
                } else {
                    // When returning to a caller, a failed query leaves the paywall open with its
                    // default texts.
                    setWaitScreen(false);
                }
                return;
            }

            SkuDetails subYear = inventory.getSkuDetails(SKU_YEAR);
            SkuDetails subWeek = inventory.getSkuDetails(SKU_WEEK);

            // Each label is built as price, slash, string resource; for example, a weekly price of
            // "1.99" becomes "1.99/" followed by the week text.
            if (subYear != null) {
                mTvYear.setText(String.format("%s/%s", subYear.getPrice(), getString(R.string.subscribe_year_cost)));
            }

            if (subWeek != null) {
                mTvWeek.setText(String.format("%s/%s", subWeek.getPrice(), getString(R.string.subscribe_week_cost)));
                mTvPrice.setText(String.format(getString(R.string.subscribe_price), subWeek.getPrice()));
            }

            // The description needs both prices, so it keeps its layout text unless both SKUs have
            // details.
            if (subYear != null && subWeek != null) {
                mTvText.setText(String.format(getString(R.string.subscribe_text), subWeek.getPrice(), subYear.getPrice()));
            }

            mInventory = inventory;

            // Do we have the Subscription?
            Purchase subRmvPurchase = inventory.getPurchase(SKU_YEAR);
            Purchase unlimitedRmvPurchase = inventory.getPurchase(SKU_WEEK);
            // Owning either SKU counts as subscribed. Since verifyDeveloperPayload returns true,
            // any purchase in the inventory qualifies.
            mIsSubscribe = (subRmvPurchase != null && verifyDeveloperPayload(subRmvPurchase))
                    || (unlimitedRmvPurchase != null && verifyDeveloperPayload(unlimitedRmvPurchase));
            // Saved even when false, so a subscription missing from the inventory clears the
            // stored flag.
            save();
            // With mIsNeedLaunchMain the screen always moves on to OptimizerActivity. Otherwise
            // only a subscribed user is sent back with RESULT_OK, and anyone else sees the
            // paywall.
            if (mIsNeedLaunchMain) {
                startActivity(new Intent(SubscribeActivity.this, OptimizerActivity.class));
                finish();
            } else {
                if (mIsSubscribe) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setWaitScreen(false);
                }
            }
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Reports the purchase as revenue to YandexMetrica, using the price in micros and the currency
     * code from the stored SkuDetails. For example, a price of 1.99 is reported as 1990000 micros.
     */
    void handlePurchase(final Purchase purchase) {
        // Any SKU other than SKU_YEAR is looked up as the weekly one.
        String sku = purchase.getSku().equals(SKU_YEAR) ? SKU_YEAR : SKU_WEEK;
        // Skipped when the inventory query has not succeeded or has no details for that SKU; the
        // purchase itself is still recorded by the caller.
        if (mInventory != null && mInventory.getSkuDetails(sku) != null) {
            SkuDetails skuDetails = mInventory.getSkuDetails(sku);
            Revenue.Receipt receipt = Revenue.Receipt.newBuilder().withData(purchase.getOriginalJson()).withSignature(purchase.getSignature()).build();
            // The payload JSON places the SKU in its OrderID field and names Google Play as the
            // source.
            YandexMetrica.reportRevenue(Revenue.newBuilderWithMicros(skuDetails.getPriceAmountMicros(),
                    Currency.getInstance(skuDetails.getPriceCurrencyCode())).withProductID(purchase.getSku()).withQuantity(1)
                    .withReceipt(receipt).withPayload("{\"OrderID\":\"" + purchase.getSku() + "\", \"source\":\"Google Play\"}").build());
        }
    }

    /**
     * Developer payload is not checked; every purchase is accepted.
     */
    private boolean verifyDeveloperPayload(Purchase p) {

        return true;
    }

    /**
     * Called by IabBroadcastReceiver. Re-running the query through mGotInventoryListener may save
     * a new flag and close the screen.
     */
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    // User clicked one of the subscribe buttons
    @Override
    public void onClick(View arg0) {
        Log.d(TAG, "subscribe button clicked.");
        setWaitScreen(true);

        // An empty developer payload is sent; nothing later reads it back.
        String subPayload = "";
        Log.d(TAG, "Launching no ads purchasing.");
        // For example, a click on btnSubscribeWeek2 has a different id from btnSubscribeYear, so
        // it buys SKU_WEEK.
        String sku = arg0.getId() == R.id.btnSubscribeYear ? SKU_YEAR : SKU_WEEK;
        try {
            mHelper.launchSubscriptionPurchaseFlow(this, sku,
                    RC_PURCHASE, new PurchaseFinishListener(), subPayload);
        } catch (Exception e) {
            complain("Error launching purchase flow. Another async operation in progress.");
            setWaitScreen(false);
        }
    }

    /**
     * Receives the outcome after onActivityResult hands the purchase result to mHelper.
     */
    private class PurchaseFinishListener implements IabHelper.OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            if (result.isFailure()) {
                YandexHelper.INSTANCE.reportSubscribe("Subscribe failed");
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            Log.d(TAG, "Purchase successful.");
            // A purchase of any other SKU changes no state and leaves the wait screen showing.
            if (purchase.getSku().equals(SKU_WEEK) || purchase.getSku().equals(SKU_YEAR)) {
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing. Authenticity verification failed.");
                    setWaitScreen(false);
                    return;
                }

                // Set before save so that true is what gets stored.
                mIsSubscribe = true;

                handlePurchase(purchase);
                save();

                if (purchase.getSku().equals(SKU_YEAR)) {
                    YandexHelper.INSTANCE.reportSubscribe("Subscribe Year");
                } else {
                    YandexHelper.INSTANCE.reportSubscribe("Subscribe Week");
                }

                // Same exit rule as the inventory query: go to OptimizerActivity, or return
                // RESULT_OK to the caller.
                if (mIsNeedLaunchMain) {
                    startActivity(new Intent(SubscribeActivity.this, OptimizerActivity.class));
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Routes results by request code. Codes other than RC_WATCH_VIDEO and RC_PURCHASE are dropped
     * without calling super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == RC_WATCH_VIDEO) {
            // The screen closes only if KeyStorage already reports a subscription, and no result
            // is set; otherwise the paywall stays open.
            if (keyStorage.isSubscribe()) {
                finish();
            }
        } else {
            if (requestCode == RC_PURCHASE) {
                // After onDestroy there is no helper to finish the purchase flow, so the result is
                // ignored.
                if (mHelper == null) return;

                // Pass on the activity result to the helper for handling
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves (here's where you'd
                    // perform any handling of activity results not related to in-app
                    // billing...
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
            }
        }
    }

    /**
     * true shows only the progress bar; false shows the content and close icon and hides the
     * progress bar.
     */
    private void setWaitScreen(boolean set) {
        mScreenMain.setVisibility(set ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(set ? View.VISIBLE : View.GONE);
        mIvClose.setVisibility(set ? View.GONE : View.VISIBLE);
    }

    /**
     * Errors are only logged; the user sees no message.
     */
    void complain(String message) {
        Log.e(TAG, "****Error: " + message);
    }

    /**
     * Copies the current flag into KeyStorage, which other screens read, such as the
     * RC_WATCH_VIDEO check in this class.
     */
    void save() {
        keyStorage.setSubscribe(mIsSubscribe);
    }
}
