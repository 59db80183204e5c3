/*
 * Shows the result screen after a boost, clean, cooler, battery, antivirus or notification action,
 * and shows a native ad to users who are not subscribed. onCreate picks the title, images and
 * three ad unit ids by type, then starts switchUI. switchUI moves the stage field from 1 to 2
 * after 1.5 s. While the interstitial still reports LOADING it keeps polling, and otherwise it
 * shows the result layout. Pressing complete or back moves to stage 4, which replaces the result
 * with the ad layout; onResume redraws that layout if stage is 4 on return.
 */
package com.bridazo.cleaner.screen.finish

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bridazo.cleaner.AdHelper
import com.bridazo.cleaner.ApplicationObserver
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.boost.BoostFragment
import com.bridazo.cleaner.screen.utils.YandexHelper

import javax.inject.Inject

class FinishActivity : AppCompatActivity(), BoostFragment.OnFragmentListener, View.OnClickListener,
    AdHelper.NativeCallBack {

    companion object {
        private const val EXTRA_STATUS = "status"

        private const val EXTRA_TYPE = "type"

        const val BOOST = 1
        const val CLEAN = 2
        const val COOLER = 3
        const val BATTERY = 4
        const val ANTIVIRUS = 5
        const val CLEAR_NOTIFICATION = 6

        /**
         * Callers should build the intent here, because onCreate requires the status extra and
         * falls back to BOOST only for a missing type.
         */
        fun makeIntent(activity: AppCompatActivity, status: String, type: Int): Intent {
            val i = Intent(activity, FinishActivity::class.java)
            i.putExtra(EXTRA_STATUS, status)
            i.putExtra(EXTRA_TYPE, type)
            return i
        }
    }

    // 1 - start
    // 2 - finish loading
    // 4 - ad showing
    private var stage = 1

    /**
     * Filled by the component injection at the top of onCreate, so it must not be read before that
     * call.
     */
    @Inject
    lateinit var keyStorage: KeyStorage

    /**
     * Holds at most one loaded ad; loadedNative and onDestroy release the old instance.
     */
    private var nativeAd: UnifiedNativeAd? = null

    private var status: String = ""
    private var type: Int = 1

    /**
     * Injection runs before super.onCreate so keyStorage is ready for every later line.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this);

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish)

        // Incremented on every onCreate, so an activity recreated by the system counts again.
        keyStorage.countScan = keyStorage.countScan + 1

        // Throws if the intent lacks the status extra.
        status = intent.getStringExtra(EXTRA_STATUS)!!
        type = intent.getIntExtra(EXTRA_TYPE, BOOST)

        findViewById<TextView>(R.id.tvStatus).text = status

        val thirdAdId: Int
        val secondAdId: Int
        val firstAdId: Int

        // Each branch assigns all three ad ids, so the vals are definitely set after the when. An
        // unknown type keeps the layout's own title and images but uses the boost ad ids.
        when (type) {
            BOOST -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_optimize)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.rocket_yellow)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_rocket)
                thirdAdId = R.string.ad_native_boost3
                secondAdId = R.string.ad_native_boost2
                firstAdId = R.string.ad_native_boost1
            }

            COOLER -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_cpu_accelerated)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.thermometer_yellow)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_cpu)
                thirdAdId = R.string.ad_native_cpu3
                secondAdId = R.string.ad_native_cpu2
                firstAdId = R.string.ad_native_cpu1
            }

            CLEAN -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_gabrage_cleaned)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.cleaner_yellow)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_clean)
                thirdAdId = R.string.ad_native_clean3
                secondAdId = R.string.ad_native_clean2
                firstAdId = R.string.ad_native_clean1
            }

            BATTERY -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_battery_increased)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.battery_yellow)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_battery)
                thirdAdId = R.string.ad_native_battery3
                secondAdId = R.string.ad_native_battery2
                firstAdId = R.string.ad_native_battery1
            }

            ANTIVIRUS -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_safety)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.antivirus_yellow)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_antivirus)
                thirdAdId = R.string.ad_native_antivirus3
                secondAdId = R.string.ad_native_antivirus2
                firstAdId = R.string.ad_native_antivirus1
            }

            CLEAR_NOTIFICATION -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_lock)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.notification_yellow)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_notification)
                thirdAdId = R.string.ad_native_notification3
                secondAdId = R.string.ad_native_notification2
                firstAdId = R.string.ad_native_notification1
            }

            else -> {
                thirdAdId = R.string.ad_native_boost3
                secondAdId = R.string.ad_native_boost2
                firstAdId = R.string.ad_native_boost1
            }
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnComplete).setOnClickListener(this)

        // Subscribers never request a native ad, so nativeAd stays null and showAdLayout skips the
        // ad block.
        if (!keyStorage.isSubscribe) {
            val adHelper = AdHelper(false)
            adHelper.initNative(thirdAdId, secondAdId, firstAdId, this, this)
        }

        switchUI()
    }

    override fun onResume() {
        super.onResume()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // Restores the ad layout when returning to an activity that had already reached stage 4.
        if (stage == 4){
            showAdLayout(true)
        }

        // Builds the reported screen name, for example COOLER gives "FinishCpu Screen".
        val s = when(type){
            BOOST -> "Boost"
            COOLER -> "Cpu"
            CLEAN -> "Clean"
            BATTERY -> "Battery"
            ANTIVIRUS -> "Antivirus"
            CLEAR_NOTIFICATION -> "ClearNotification"
            else -> "Boost"
        }

        YandexHelper.reportScreen("Finish" + s + " Screen")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad with the activity; the safe call covers subscribers and ads that
        // never loaded.
        nativeAd?.destroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnComplete, R.id.ivBack -> {
                // Complete and back both lead to the ad screen without the slide animation, rather
                // than closing the activity.
                stage = 4
                showAdLayout(false)
            }

            // Routed through onBackPressed, where any stage other than 2 ends in the default back
            // behaviour.
            R.id.ivClose -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        // While the result layout is up (stage 2), back acts like the back icon and opens the ad
        // layout instead of leaving.
        if (stage == 2) {
            findViewById<ImageView>(R.id.ivBack).performClick()
        } else {
                super.onBackPressed()
        }
    }

    override fun loadedNative(unifiedNativeAd: UnifiedNativeAd) {
        // A later load replaces the earlier ad, and the earlier one is destroyed first so it is
        // not leaked.
        nativeAd?.destroy()
        nativeAd = unifiedNativeAd
    }

    private fun switchUI() {
        if (stage == 1) {
            // The no-argument Handler posts to the current thread's looper, so these delayed calls
            // run on the UI thread.
            Handler().postDelayed(
                {
                    stage = 2
                    switchUI()
                }, 1500
            )
        }
        else if (stage == 2) {
            val adHelper = (applicationContext as Delegate).adHelper
            // With no shared helper there is no interstitial to wait for, so the result shows at
            // once.
            if (adHelper == null) {
                showRocketLayout()
            } else if (adHelper.getInterStatusAndShowAd() == AdHelper.LOADED) {
                showRocketLayout()
            } else if (adHelper.getInterStatusAndShowAd() == AdHelper.LOADING) {
                // interstitial status not settled yet, check again later
                Handler().postDelayed(
                    {
                        switchUI()
                    }, 1500
                )
            } else {
                // Any status other than LOADED or LOADING also ends the wait and shows the result.
                showRocketLayout()
            }
        } else if (stage == 4){
            showAdLayout(true)
        }
    }

    private fun showRocketLayout() {

        findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.btnComplete).visibility = View.VISIBLE
        findViewById<Space>(R.id.space1).visibility = View.VISIBLE
        findViewById<Space>(R.id.space2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llFinish).visibility = View.VISIBLE
        launchAnimation()
    }

    private fun showAdLayout(isAnimate: Boolean) {
        // The title is replaced only for four types; COOLER switches to finish_cooling, and
        // ANTIVIRUS and CLEAR_NOTIFICATION keep the title set in onCreate.
        when (type) {
            BOOST-> findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_optimize)
            CLEAN-> findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_gabrage_cleaned)
            COOLER-> findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_cooling)
            BATTERY-> findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finish_optimize)
        }
        findViewById<LinearLayout>(R.id.llFinish)
            .setBackgroundColor(Color.parseColor("#E7E0FF"))
        findViewById<ImageView>(R.id.ivImage).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btnComplete).visibility = View.GONE
        findViewById<Space>(R.id.space1).visibility = View.GONE
        findViewById<Space>(R.id.space2).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
        findViewById<ImageView>(R.id.ivClose).visibility = View.VISIBLE

        // The ad container is shown only when an ad has arrived; otherwise the screen shows just
        // the finish block and the close button.
        if (nativeAd != null) {
            val adView = findViewById<UnifiedNativeAdView>(R.id.adView)
            AdHelper.populateUnifiedNativeAdView(nativeAd!!, adView, 3)
            YandexHelper.reportAd(YandexHelper.NATIVE)
            findViewById<RelativeLayout>(R.id.rlAd).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.llFinish).visibility = View.VISIBLE

        if (isAnimate) {
            launchAnimation()
        }
    }

    private fun launchAnimation() {
        // Moves along the Y axis only, from one full height of the view below its place up to its
        // resting position.
        val startAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        startAnimation.duration = 1000

        findViewById<LinearLayout>(R.id.llFinish).startAnimation(startAnimation)
    }
}
