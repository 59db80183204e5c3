/*
 * Runs a rewarded-video screen where the user watches up to five ads in a row to earn a reward.
 * The Show button loads an ad chosen by the count of videos already watched. The listener shows
 * the ad as soon as it loads, and each reward callback raises the count and redraws the screen
 * through switchUI. At five, reward() stores a timestamp in KeyStorage, sets RESULT_OK and closes
 * the activity. The count is saved in the instance state so progress survives recreation.
 */
package com.bridazo.cleaner.screen.watch_video

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.utils.YandexHelper
import javax.inject.Inject

class WatchVideoActivity : AppCompatActivity() {

    companion object {
        /**
         * Bundle key under which countShown is saved and restored across activity recreation.
         */
        const val EXTRA_AD_SHOWN = "ad_shown"

        val TAG: String = WatchVideoActivity::class.java.simpleName
    }

    private var rewardedVideoAd: RewardedVideoAd? = null
    private var adRequest: AdRequest? = null
    /**
     * Number of videos whose reward callback has fired; it drives the ad unit choice, the progress
     * UI and, at 5 or more, the final reward.
     */
    private var countShown: Int = 0

    @Inject
    lateinit var keyStorage: KeyStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_video)
        if (savedInstanceState != null)
            countShown = savedInstanceState.getInt(EXTRA_AD_SHOWN)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { view ->
            finish()
        }
        findViewById<Button>(R.id.btnShow).setOnClickListener {
            // Each step uses its own ad unit, e.g. countShown 2 selects ad_reword_3, and every
            // count of 4 or more falls to ad_reword_5.
            val adId = when (countShown) {
                0 -> getString(R.string.ad_reword_1)
                1 -> getString(R.string.ad_reword_2)
                2 -> getString(R.string.ad_reword_3)
                3 -> getString(R.string.ad_reword_4)
                else -> getString(R.string.ad_reword_5)
            }
            showLoading()
            // Loading only starts the request; the ad is shown from onRewardedVideoAdLoaded once
            // it arrives.
            rewardedVideoAd!!.loadAd(adId, adRequest)
        }
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        // The listener property is initialized when the object is constructed, so it already
        // exists here in onCreate.
        rewardedVideoAd!!.setRewardedVideoAdListener(rewardedVideoAdListener)
        adRequest = AdRequest.Builder().build()
        switchUI()
    }

    private fun switchUI() {
        // After the first video, the status text shows the count through the watch_video_progress
        // format and the button switches to the next-video label.
        if (countShown > 0) {
            findViewById<TextView>(R.id.tvStatus).text = String.format(getString(R.string.watch_video_progress), countShown)
            findViewById<TextView>(R.id.tvDesc).visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnShow).setText(R.string.watch_video_next)
        }
        when (countShown) {
            0 -> {
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.play)
                findViewById<TextView>(R.id.tvStatus).setText(R.string.watch_video)
                findViewById<TextView>(R.id.tvDesc).visibility = View.VISIBLE
            }
            1 -> findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.play_1)
            2 -> findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.play_2)
            3 -> findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.play_3)
            4 -> findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.play_4)
            // Five watched videos grant the reward
            else -> {
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.play_5)
                reward()
            }
        }
    }

    private fun reward() {
        hideLoading()
        setResult(Activity.RESULT_OK)
        // Stores the current epoch millis in timeGetPremiumPerVideo as the moment the reward was
        // granted.
        keyStorage.timeGetPremiumPerVideo = System.currentTimeMillis()
        Toast.makeText(this, R.string.watch_video_reward, Toast.LENGTH_LONG).show()
        // Finishing after a 100 ms delay lets the toast be queued before the activity closes.
        Handler().postDelayed({ finish() }, 100)
    }

    private val rewardedVideoAdListener = object : RewardedVideoAdListener {
        override fun onRewardedVideoAdLeftApplication() {
        }

        override fun onRewardedVideoAdClosed() {
        }

        // Progress advances only on this reward callback, not when the ad is closed, so a video
        // closed early does not count.
        override fun onRewarded(rewardItem: RewardItem) {
            countShown++
            switchUI()
        }

        override fun onRewardedVideoAdLoaded() {
            // Shows the ad as soon as it loads, so one button press goes straight from loading to
            // playback.
            rewardedVideoAd!!.show()
            hideLoading()
            YandexHelper.reportAd("Rewarded Ad Opened")
        }

        override fun onRewardedVideoCompleted() {
        }

        override fun onRewardedVideoAdOpened() {
        }

        override fun onRewardedVideoStarted() {
        }

        // On a failed load the error toast appears and the Show button returns, so the user can
        // retry with the same ad unit.
        override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
            showError()
            hideLoading()
        }
    }

    private fun showError() {
        Toast.makeText(this, R.string.watch_video_error, Toast.LENGTH_LONG).show()
    }

    private fun showLoading() {
        // The progress bar replaces the button while loading, which prevents a second load request
        // from a repeated tap.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnShow).visibility = View.GONE
    }

    private fun hideLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<Button>(R.id.btnShow).visibility = View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the count keeps progress through rotation; onCreate reads it back and switchUI
        // redraws the matching step.
        outState.putInt(EXTRA_AD_SHOWN, countShown)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the rewarded-ad instance tied to this activity's context.
        rewardedVideoAd?.destroy(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("WatchVideo Screen")
    }
}
