/*
 * Settings tab that sends each row tap to another screen or to the store listing. For users
 * without a subscription, it also loads a native ad into the page. keyStorage is injected in
 * onCreate and read both when the view is built and on every resume. The subscription state
 * therefore decides whether an ad is requested and whether the premium row and the ad view are
 * hidden. The host activity must implement OnFragmentListener and is held only between onAttach
 * and onDetach.
 */
package com.bridazo.cleaner.screen.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bridazo.cleaner.AdHelper
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity
import com.bridazo.cleaner.screen.lock.LockPreferenceActivity
import com.bridazo.cleaner.screen.privacy.PrivacyActivity
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity
import com.bridazo.cleaner.screen.utils.YandexHelper
import javax.inject.Inject

class SettingsFragment : Fragment(), View.OnClickListener, AdHelper.NativeCallBack {
    @Inject
    lateinit var keyStorage: KeyStorage
    private var listener: OnFragmentListener? = null
    private var nativeAd: UnifiedNativeAd? = null
    private var mContext: Context? = null

    /**
     * A failed load only defers to the interface default. rlAd is made visible only in
     * loadedNative, so nothing here changes on failure.
     */
    override fun failNative() {
        super.failNative()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (context!!.applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.llPremium).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llLockApp).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llClearNotif).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llRate).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llPrivacy).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llNotification).setOnClickListener(this)

        // The ad is requested once per view creation and only for non-subscribers. The result
        // arrives in loadedNative.
        if (!keyStorage.isSubscribe) {
            AdHelper.initNative(R.string.ad_native_settings, context!!, this)
        }
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Settings Screen")
        // This is checked on every resume rather than once, so a subscription bought on another
        // screen hides the premium row, viewPremium and the ad on return.
        if (keyStorage.isSubscribe) {
            requireView().findViewById<LinearLayout>(R.id.llPremium).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewPremium).visibility = View.GONE
            requireView().findViewById<UnifiedNativeAdView>(R.id.adView).visibility = View.GONE
        }
    }

    /**
     * The previous ad is destroyed before it is replaced, so at most one loaded ad is held; it is
     * shown only while the view exists, and destroyed with the fragment.
     */
    override fun loadedNative(unifiedNativeAd: UnifiedNativeAd) {
        nativeAd?.destroy()
        nativeAd = unifiedNativeAd
        // The ad may arrive when no view exists; in that case it is only stored. It is populated,
        // and rlAd shown, only when the view is present.
        if (view?.findViewById<UnifiedNativeAdView>(R.id.adView) != null) {
            AdHelper.populateUnifiedNativeAdView(nativeAd!!, requireView().findViewById<UnifiedNativeAdView>(R.id.adView))
            requireView().findViewById<RelativeLayout>(R.id.rlAd).visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.destroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The subscribe screen needs the host as an AppCompatActivity, so this cast fails for
            // any other host.
            R.id.llPremium -> startActivity(SubscribeActivity.makeIntent(context!! as AppCompatActivity, false))
            R.id.llLockApp -> startActivity(Intent(context!!, LockPreferenceActivity::class.java))
            R.id.llClearNotif -> startActivity(Intent(context!!, ClearNotificationIgnoreActivity::class.java))
            R.id.llRate -> {
                val appPackageName = requireContext().packageName
                try {
                    // The market: scheme opens the store app. If no app handles it, the same
                    // listing opens as a web page.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
            R.id.llPrivacy -> startActivity(Intent(context!!, PrivacyActivity::class.java))
            R.id.llNotification -> startActivity(Intent(context!!, PopupPreferenceActivity::class.java))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without OnFragmentListener is rejected with a RuntimeException when it attaches.
        if (context is OnFragmentListener) {
            mContext = context
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Both references are dropped so that the fragment does not keep the activity after
        // detaching.
        mContext = null
        listener = null
    }

    /**
     * A marker interface with no members; it only limits which activities may host this fragment.
     */
    interface OnFragmentListener;

    companion object {

    }
}
