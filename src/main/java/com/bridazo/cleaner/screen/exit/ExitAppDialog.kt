/*
 * Shows a non-cancelable dialog with stay and exit buttons inside an activity that must implement
 * OnDialogListener. onAttach stores that activity as listener and context. An exit click calls
 * closeAppClick, and every click dismisses. For non-subscribers it requests a native ad through
 * AdHelper, which calls back loadedNative to fill the rlAd container. The loaded ad is destroyed
 * when replaced or when the dialog is destroyed.
 */
package com.bridazo.cleaner.screen.exit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bridazo.cleaner.AdHelper
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.utils.YandexHelper
import javax.inject.Inject

class ExitAppDialog : DialogFragment(), View.OnClickListener, AdHelper.NativeCallBack {

    @Inject
    lateinit var keyStorage: KeyStorage
    private var mContext: Context? = null
    private var mListener: OnDialogListener? = null
    private var nativeAd: UnifiedNativeAd? = null

    override fun failNative() {
        super.failNative()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (context!!.applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_exit_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back press and outside touches cannot close the dialog, so only the two buttons do.
        isCancelable = false

        // Clears the default window background so only the inflated layout is drawn.
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        requireView().findViewById<View>(R.id.btnStay).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btnExit).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribers get no ad request, so rlAd keeps its inflated contents.
        if (!keyStorage.isSubscribe) {
            AdHelper(false).initNative(
                R.string.ad_native_close3, R.string.ad_native_close2, R.string.ad_native_close1,
                context!!, this@ExitAppDialog
            )
        }
    }

    override fun loadedNative(unifiedNativeAd: UnifiedNativeAd) {
        // mContext is null after onDetach, so an ad that arrives once the dialog is detached
        // leaves the views untouched.
        if (mContext != null) {
            // Destroys any earlier ad so at most one is held.
            nativeAd?.destroy()
            nativeAd = unifiedNativeAd
            val unifiedAdView = layoutInflater.inflate(R.layout.layout_ad2, null) as UnifiedNativeAdView
            AdHelper.populateUnifiedNativeAdView(nativeAd!!, unifiedAdView)
            // Clearing first keeps a repeated load from stacking ad views.
            requireView().findViewById<RelativeLayout>(R.id.rlAd).removeAllViews()
            requireView().findViewById<RelativeLayout>(R.id.rlAd).addView(unifiedAdView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.destroy()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("ExitApp Screen")
    }

    override fun onClick(view: View) {
        // Stay only dismisses; exit also notifies the host first.
        if (view.id == R.id.btnExit)
            mListener!!.closeAppClick()
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach time rather than at the first exit click.
        if (context !is OnDialogListener)
            throw RuntimeException(context.toString() + " must implement OnDialogListener")

        mContext = context
        mListener = context
    }

    override fun onDetach() {
        super.onDetach()

        mContext = null
        mListener = null
    }

    interface OnDialogListener {
        fun closeAppClick()
    }

    companion object {
        val TAG: String = ExitAppDialog::class.java.simpleName
    }

}
