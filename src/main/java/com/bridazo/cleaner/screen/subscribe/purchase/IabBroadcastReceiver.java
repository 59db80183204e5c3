/*
 * The receiver only forwards: it keeps no state beyond the listener fixed at construction and does
 * nothing else with the intent.
 */
package com.bridazo.cleaner.screen.subscribe.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the store's "purchases updated" broadcast to its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener, a null intent or any other action is dropped without a call, so the
        // listener hears only purchase updates.
        if (mListener != null && intent != null && ACTION.equals(intent.getAction())) {
            mListener.receivedBroadcast();
        }
    }
}
