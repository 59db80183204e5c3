/*
 * Loads up to three interstitial and three native AdMob ad units and picks one by a fixed
 * priority: the third slot, then the second, then the first. Each slot keeps an integer status
 * that the SDK listener callbacks update. Every update re-runs a check that walks the slots in
 * priority order, and a slot still LOADING blocks every lower one. Interstitials are shown
 * automatically when canLaunchAfterLoading is set, with setResume deferring the show while paused;
 * otherwise callers show them through the two public show methods. Natives deliver a single winner
 * to NativeCallBack for each initNative call and destroy the ads passed over.
 */
package com.bridazo.cleaner

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bridazo.cleaner.screen.utils.FacebookHelper
import com.bridazo.cleaner.screen.utils.INTERSTITIAL
import com.bridazo.cleaner.screen.utils.YandexHelper

/**
 * canLaunchAfterLoading selects auto-show as soon as a winning interstitial is ready (true) or
 * showing only on the caller's request (false). It is a var, so callers can switch modes after
 * loading has started.
 */
class AdHelper(var canLaunchAfterLoading: Boolean) {
    /**
     * onAdClosed fires when any interstitial closes. It also fires when no interstitial can be
     * shown, so the caller continues on the same path either way.
     */
    interface AdCallback {
        fun onAdClosed() {}
    }

    /**
     * loadedNative receives the chosen ad. The instance loader calls failNative only after all
     * three slots have failed, and the companion initNative never calls it.
     */
    interface NativeCallBack {
        fun loadedNative(unifiedNativeAd: UnifiedNativeAd)
        fun failNative() {}
    }

    /**
     * These stay null until initInterAds runs. All statuses start at LOADING (0), so no show path
     * reaches a `!!` on a null ad before then.
     */
    private var interstitialAdThird: InterstitialAd? = null
    private var interstitialAdSecond: InterstitialAd? = null
    private var interstitialAdFirst: InterstitialAd? = null
    private var adCallback: AdCallback? = null
    private var thirdInterStatus = 0
    private var secondInterStatus = 0
    private var firstInterStatus = 0
    private var nativeCallback: NativeCallBack? = null
    private var thirdNativeStatus = 0
    private var secondNativeStatus = 0
    private var firstNativeStatus = 0
    private var nativeAdFirst: UnifiedNativeAd? = null
    private var nativeAdThird: UnifiedNativeAd? = null
    private var nativeAdSecond: UnifiedNativeAd? = null
    /**
     * Set once a native result, either an ad or a failure, has been delivered. From then on, later
     * events neither deliver again nor keep the ads that arrive.
     */
    private var isNativeLoaded = false
    /**
     * Starts true, so auto-show is allowed until setResume(false) is called.
     */
    private var isResume = true
    /**
     * Records that a slot won while paused, so the next resume can show it.
     */
    private var isAdNeedShow = false

    /**
     * Status values shared by the interstitial and native slots. Every slot starts at LOADING (0).
     * FINISH_AD marks an interstitial that checkCanInterLaunch has shown.
     */
    companion object {
        const val LOADING = 0
        const val LOADED = 1
        const val FAIL = 2
        const val FINISH_AD = 3

        /**
         * Builds a default request with no extra options; initInterAds shares one instance across
         * its three loads.
         */
        fun makeAdRequest(): AdRequest {
            return AdRequest.Builder().build()
        }

        /**
         * Populates a [UnifiedNativeAdView] object with data from a given [UnifiedNativeAd].
         *
         * @param nativeAd the object containing the ad's assets
         * @param adView          the view to be populated
         * @param type layout variant; 3 has no icon, 3 and 4 use a TextView as call to action
         */
        fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView, type: Int = 1) {

            // Find the view
            adView.mediaView = adView.findViewById(R.id.ad_media)
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            // The type 3 layout has no icon, so iconView is left unbound and the icon step further
            // down is skipped as well.
            if (type != 3) {
                adView.iconView = adView.findViewById(R.id.ad_app_icon)
            }
            // Populate the view
            (adView.headlineView as TextView).text = nativeAd.headline

            // A missing body uses INVISIBLE, which keeps its space in the layout; a missing icon
            // uses GONE, which does not.
            if (nativeAd.body == null) {
                adView.bodyView.visibility = View.INVISIBLE
            } else {
                adView.bodyView.visibility = View.VISIBLE
                (adView.bodyView as TextView).text = nativeAd.body
            }

            if (nativeAd.callToAction == null) {
                adView.callToActionView.visibility = View.INVISIBLE
            } else {
                adView.callToActionView.visibility = View.VISIBLE
                // Types 3 and 4 cast the call-to-action view to TextView; every other type casts
                // it to Button, which throws if that layout's view is not a Button.
                if (type == 4 || type == 3) (adView.callToActionView as TextView).text = nativeAd.callToAction
                else (adView.callToActionView as Button).text = nativeAd.callToAction
            }
            if (type != 3) {
                if (nativeAd.icon == null) {
                    adView.iconView.visibility = View.GONE
                } else {
                    (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
                    adView.iconView.visibility = View.VISIBLE
                }
            }
            // Runs last, after every asset view has been assigned, so the ad is bound to a fully
            // populated view.
            adView.setNativeAd(nativeAd)
        }

        /**
         * Loads one native ad from a single unit and passes it straight to loadedNative. It
         * touches no slot state, and its failures are dropped, so the caller gets no signal when
         * the load fails.
         */
        fun initNative(adId: Int, context: Context, nativeCallBack: NativeCallBack) {
            val builder = AdLoader.Builder(context, context.getString(adId))

            builder.forUnifiedNativeAd { nativeAd ->
                nativeCallBack.loadedNative(nativeAd)
            }
            // Video assets in the ad start muted.
            val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()

            val adOptions =
                NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
            builder.withNativeAdOptions(adOptions)

            val adLoader = builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    // Failures are ignored here.
                }
            }).build()
            adLoader.loadAd(AdRequest.Builder().build())
        }

    }

    /**
     * Callers pass false on pause and true on resume. For example, if the third slot loads while
     * paused, isAdNeedShow becomes true, and setResume(true) then re-runs checkCanInterLaunch,
     * which shows that ad.
     */
    fun setResume(isResume: Boolean) {
        this.isResume = isResume
        // isAdNeedShow is cleared here, so only the resume after a deferred show re-runs the check.
        if (isResume && canLaunchAfterLoading && isAdNeedShow) {
            isAdNeedShow = false
            checkCanInterLaunch()
        }
    }

    /**
     * Creates and loads three interstitials from one shared request; their listeners write the
     * slot statuses and re-run checkCanInterLaunch. Statuses are not reset here, so on a repeat
     * call each slot keeps its earlier value until its new load reports.
     */
    fun initInterAds(context: Context, thirdId: Int, secondId: Int, firstId: Int, adCallback: AdCallback? = null) {
        this.adCallback = adCallback
        val adRequest: AdRequest = makeAdRequest()
        interstitialAdThird = InterstitialAd(context)
        interstitialAdThird!!.adUnitId = context.getString(thirdId)
        interstitialAdThird!!.loadAd(adRequest)
        interstitialAdThird!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // FAIL is what lets the priority walk move down to the second slot.
                thirdInterStatus = FAIL
                checkCanInterLaunch()
            }

            override fun onAdLoaded() {
                thirdInterStatus = LOADED
                checkCanInterLaunch()

            }

            override fun onAdClosed() {
                // A close on any slot goes to the same callback.
                this@AdHelper.adCallback?.onAdClosed()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                // Clicks are reported to both analytics helpers under the INTERSTITIAL tag.
                YandexHelper.reportClickAd(INTERSTITIAL)
                FacebookHelper.reportClickAd(context, INTERSTITIAL)
            }
        }

        // The second slot uses the same wiring and is tried only after the third has failed.
        interstitialAdSecond = InterstitialAd(context)
        interstitialAdSecond!!.adUnitId = context.getString(secondId)
        interstitialAdSecond!!.loadAd(adRequest)
        interstitialAdSecond!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                secondInterStatus = FAIL
                checkCanInterLaunch()
            }

            override fun onAdLoaded() {
                secondInterStatus = LOADED
                checkCanInterLaunch()
            }

            override fun onAdClosed() {
                this@AdHelper.adCallback?.onAdClosed()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                YandexHelper.reportClickAd(INTERSTITIAL)
                FacebookHelper.reportClickAd(context, INTERSTITIAL)
            }
        }

        // The first slot is the last fallback and is tried only after both higher slots have
        // failed.
        interstitialAdFirst = InterstitialAd(context)
        interstitialAdFirst!!.adUnitId = context.getString(firstId)
        interstitialAdFirst!!.loadAd(adRequest)
        interstitialAdFirst!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                firstInterStatus = FAIL
                checkCanInterLaunch()
            }

            override fun onAdLoaded() {
                firstInterStatus = LOADED
                checkCanInterLaunch()

            }

            override fun onAdClosed() {
                this@AdHelper.adCallback?.onAdClosed()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                YandexHelper.reportClickAd(INTERSTITIAL)
                FacebookHelper.reportClickAd(context, INTERSTITIAL)
            }
        }
    }

    /**
     * Same priority walk as checkCanInterLaunch, but for a manual trigger. It returns LOADING
     * while a higher slot is pending, so the caller can retry. It returns FAIL only when all three
     * slots are FAIL, and FINISH_AD once checkCanInterLaunch has shown one.
     */
    fun getInterStatusAndShowAd(): Int {
        // Checked first, so a call after an auto-show returns FINISH_AD without showing again. A
        // show made here leaves the slot at LOADED.
        if (FINISH_AD in arrayOf(thirdInterStatus, secondInterStatus, firstInterStatus)) {
            return FINISH_AD
        } else if (thirdInterStatus == LOADING) {
            return LOADING
        } else if (thirdInterStatus == LOADED) {
            interstitialAdThird!!.show()
            YandexHelper.reportAd(YandexHelper.INTER)
            return LOADED
        } else if (secondInterStatus == LOADING) {
            return LOADING
        } else if (secondInterStatus == LOADED) {
            interstitialAdSecond!!.show()
            YandexHelper.reportAd(YandexHelper.INTER)
            return LOADED
        } else if (firstInterStatus == LOADING) {
            return LOADING
        } else if (firstInterStatus == LOADED) {
            interstitialAdFirst!!.show()
            YandexHelper.reportAd(YandexHelper.INTER)
            return LOADED
        } else {
            return FAIL
        }
    }

    /**
     * Does not wait for pending slots: it shows the highest slot that is already LOADED and skips
     * any marked FINISH_AD. For example, third LOADING, second FAIL and first LOADED shows the
     * first slot. When no slot is LOADED, it reports a close instead so the caller can move on.
     */
    fun showLoadedInterAd() {
        when {
            thirdInterStatus == LOADED -> {
                interstitialAdThird!!.show()
                YandexHelper.reportAd(YandexHelper.INTER)
            }
            secondInterStatus == LOADED -> {
                interstitialAdSecond!!.show()
                YandexHelper.reportAd(YandexHelper.INTER)
            }
            firstInterStatus == LOADED -> {
                interstitialAdFirst!!.show()
                YandexHelper.reportAd(YandexHelper.INTER)
            }
            else -> {
                adCallback?.onAdClosed()
            }
        }
    }

    /**
     * Auto-shows the highest-priority loaded interstitial by the same third > second > first rule.
     * A LOADING slot blocks every lower one. It runs on every load or fail event; a shown slot
     * becomes FINISH_AD, so a later event shows nothing more.
     */
    private fun checkCanInterLaunch() {
        // In manual mode, load events only record status and nothing is shown here.
        if (canLaunchAfterLoading) {
            if (thirdInterStatus == LOADED) {
                // While paused, the slot stays LOADED and only the flag is set, so the check that
                // runs on resume still finds it.
                if (isResume) {
                    interstitialAdThird!!.show()
                    YandexHelper.reportAd(YandexHelper.INTER)
                    thirdInterStatus = FINISH_AD
                } else {
                    isAdNeedShow = true
                }
            } else if (thirdInterStatus == FAIL) {
                if (secondInterStatus == LOADED) {
                    if (isResume) {
                        interstitialAdSecond!!.show()
                        YandexHelper.reportAd(YandexHelper.INTER)
                        secondInterStatus = FINISH_AD
                    } else {
                        isAdNeedShow = true
                    }
                } else if (secondInterStatus == FAIL) {
                    if (firstInterStatus == LOADED) {
                        if (isResume) {
                            interstitialAdFirst!!.show()
                            YandexHelper.reportAd(YandexHelper.INTER)
                            firstInterStatus = FINISH_AD
                        } else {
                            isAdNeedShow = true
                        }
                    } else if (firstInterStatus == FAIL) {
                        // All three slots failed, so the caller is released as if an ad had
                        // closed.
                        adCallback?.onAdClosed()
                    }
                }
            }
        }
    }

    /**
     * Resetting the flag and the statuses lets a repeat call deliver a fresh result.
     */
    fun initNative(thirdAdId: Int, secondAdId: Int, firstAdId: Int, context: Context, nativeCallBack: NativeCallBack) {
        this.nativeCallback = nativeCallBack
        // isNativeLoaded and the slot statuses are reset so only the new loads decide the result.
        isNativeLoaded = false
        thirdNativeStatus = LOADING
        secondNativeStatus = LOADING
        firstNativeStatus = LOADING
        // The numbers 3, 2 and 1 tag each loader's callbacks with its slot; any value other than 3
        // or 2 maps to the first slot.
        initLoader(thirdAdId, context, 3)
        initLoader(secondAdId, context, 2)
        initLoader(firstAdId, context, 1)
    }

    /**
     * Builds one AdLoader per slot. A success stores the ad and marks it LOADED, a failure marks
     * it FAIL, and both then re-run checkCanShowNative.
     */
    private fun initLoader(adId: Int, context: Context, number: Int) {
        val builder = AdLoader.Builder(context, context.getString(adId))

        builder.forUnifiedNativeAd { nativeAd ->
            // An ad arriving after the delivery is released at once.
            if (isNativeLoaded) {
                nativeAd.destroy()
                return@forUnifiedNativeAd
            }
            // Storing the ad before changing the status ensures that the `!!` in
            // checkCanShowNative finds it.
            when (number) {
                3 -> {
                    nativeAdThird = nativeAd
                    thirdNativeStatus = LOADED
                }
                2 -> {
                    nativeAdSecond = nativeAd
                    secondNativeStatus = LOADED
                }
                else -> {
                    nativeAdFirst = nativeAd
                    firstNativeStatus = LOADED
                }
            }
            checkCanShowNative()
        }
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // Marking the slot FAIL lets checkCanShowNative move past it.
                when (number) {
                    3 -> {
                        thirdNativeStatus = FAIL
                    }
                    2 -> {
                        secondNativeStatus = FAIL
                    }
                    else -> {
                        firstNativeStatus = FAIL
                    }
                }
                checkCanShowNative()
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Delivers at most one result per initNative call, using the same blocking rule as the
     * interstitials. For example, third FAIL, second LOADED and first LOADED delivers the second
     * ad and destroys the first.
     */
    private fun checkCanShowNative() {
        if (!isNativeLoaded) {
            if (thirdNativeStatus == LOADED) {
                isNativeLoaded = true
                // The ads passed over are destroyed here; one that arrives later is destroyed as it
                // arrives.
                nativeAdFirst?.destroy()
                nativeAdSecond?.destroy()
                // The callback now owns this ad; this class never destroys the ad it delivered.
                nativeCallback?.loadedNative(nativeAdThird!!)
            } else if (thirdNativeStatus == FAIL) {
                if (secondNativeStatus == LOADED) {
                    isNativeLoaded = true
                    nativeAdFirst?.destroy()
                    nativeCallback?.loadedNative(nativeAdSecond!!)
                } else if (secondNativeStatus == FAIL) {
                    if (firstNativeStatus == LOADED) {
                        isNativeLoaded = true
                        nativeCallback?.loadedNative(nativeAdFirst!!)
                    } else if (firstNativeStatus == FAIL) {
                        // With all three slots failed, the flag still becomes true, so any later
                        // callback is ignored and failNative fires only once.
                        isNativeLoaded = true
                        nativeCallback?.failNative()
                    }
                }
            }
        }
    }

}
