package com.bridazo.cleaner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Watches the whole process through ProcessLifecycleOwner. Coming back to the foreground after a
 * stop raises IS_NEED_SHOW_INTERSTITIAL; the first start of the process does not.
 */
class ApplicationObserver : LifecycleObserver {

    companion object {
        /**
         * Read and cleared by BaseActivity.onResume, which then opens ReopenActivity. Screens that
         * must not be followed by a reopen ad clear it themselves.
         */
        var IS_NEED_SHOW_INTERSTITIAL = false
    }

    /**
     * Starts false, so the first ON_START of the process raises no flag because no stop came
     * before it.
     */
    private var wasInBackground = false

    /**
     * ProcessLifecycleOwner sends ON_STOP only after the last activity has stopped (with a short
     * delay), so moving between screens does not count.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        wasInBackground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Cleared here, so only the first start after each stop raises the flag. Later starts wait
        // for another stop.
        if (wasInBackground) {
            wasInBackground = false
            IS_NEED_SHOW_INTERSTITIAL = true
        }
    }
}
