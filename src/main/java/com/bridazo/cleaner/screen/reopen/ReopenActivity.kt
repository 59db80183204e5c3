/*
 * A full-screen gate that shows an interstitial ad to non-subscribers and closes itself once the
 * ad is closed or cannot be shown. Subscribers leave at once. On the way it clears
 * ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL, and it ignores back presses, so only the ad flow
 * ends it.
 */
package com.bridazo.cleaner.screen.reopen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bridazo.cleaner.AdHelper
import com.bridazo.cleaner.ApplicationObserver
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import javax.inject.Inject

class ReopenActivity : AppCompatActivity(), AdHelper.AdCallback {
    @Inject
    lateinit var keyStorage: KeyStorage
    private val adHelper = AdHelper(true)

    // Back navigation is disabled on this screen
    override fun onBackPressed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reopen)
        if (!keyStorage.isSubscribe) {
            adHelper.initInterAds(this, R.string.ad_inter_reopen3, R.string.ad_inter_reopen2, R.string.ad_inter_reopen1, this)
        } else {
            ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // When the helper reports FAIL, the screen finishes here instead of waiting for
        // onAdClosed.
        if (!keyStorage.isSubscribe && adHelper.getInterStatusAndShowAd() == AdHelper.FAIL) {
            finish()
        }
    }

    override fun onAdClosed() {
        super.onAdClosed()
        finish()
    }


}
