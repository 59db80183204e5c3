/*
 * Shows the splash screen and then opens exactly one next screen. Subscribed users get a fixed
 * handler delay, and everyone else starts interstitial loading through AdHelper with this activity
 * as the callback. Either the delayed runnable or onAdClosed then calls launchActivity. The
 * canLaunchNext flag lets only the first of those calls start a screen. onResume and onPause pass
 * the foreground state on to adHelper.
 */
package com.bridazo.cleaner.screen.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.bridazo.cleaner.AdHelper
import com.bridazo.cleaner.ApplicationObserver
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity
import com.bridazo.cleaner.screen.utils.Utils
import com.bridazo.cleaner.screen.utils.YandexHelper

import javax.inject.Inject

class SplashActivity : AppCompatActivity(), AdHelper.AdCallback {

    companion object {
        /**
         * Delay in milliseconds (2 seconds) before subscribed users leave the splash screen.
         */
        const val TIME_TO_LOADING: Long = 2000
    }

    private val handler: Handler = Handler()
    private var isNeedLaunchNext: Boolean = false
    private var isResume: Boolean = false
    /**
     * Cleared on the first launchActivity call, so later calls from the runnable, ad callback or
     * onResume do nothing.
     */
    private var canLaunchNext = true

    private var adHelper = AdHelper(true)

    @Inject
    lateinit var keyStorage: KeyStorage

    private val runnable = object : Runnable {
        override fun run() {
            launchActivity()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // Incremented on every onCreate, so a recreated activity also counts as a launch.
        keyStorage.countLaunch += 1
        if (keyStorage.isSubscribe) {
            handler.postDelayed(runnable, TIME_TO_LOADING)
        } else {
            initAds()
        }

    }

    private fun initAds() {
        adHelper.initInterAds(this,
                R.string.ad_inter_aftersplash3,
                R.string.ad_inter_aftersplash2,
                R.string.ad_inter_aftersplash,
                this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Splash Screen")
        isResume = true
        adHelper.setResume(true)
        if (isNeedLaunchNext) {
            launchActivity()
        }
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        adHelper.setResume(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending delayed launch so it cannot start a screen after this activity is
        // destroyed.
        handler.removeCallbacks(runnable)
    }

    override fun onAdClosed() {
        launchActivity()
    }

    private fun launchActivity() {
        if (canLaunchNext) {
            canLaunchNext = false
            BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()
            // The subscribe screen opens only when an update is needed and Wi-Fi or mobile data is
            // connected; otherwise the optimizer opens.
            if (keyStorage.isNeedUpdateSubscribe() && Utils.checkConnect(this)) {
                startActivity(SubscribeActivity.makeIntent(this, true))
            } else {
                startActivity(Intent(this, OptimizerActivity::class.java))
            }
            // Finishing removes the splash screen from the back stack.
            finish()
        }
    }
}
