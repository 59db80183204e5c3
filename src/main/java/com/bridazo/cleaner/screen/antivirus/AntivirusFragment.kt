/*
 * Shows a scan-status screen that, on each resume, reads the last scan time from KeyStorage and
 * the clipboard text, picks one of three states (RISK, WARNING, SAFE), and tints the progress
 * ring, status icon and status text to match. The Scan button sets up interstitial ads through the
 * application's Delegate, then opens FinishActivity when the state is SAFE and AntivirusActivity
 * otherwise. The host activity must implement OnFragmentListener: onAttach keeps it as mContext,
 * which the click handler and colour lookups rely on, and onDetach clears it.
 */
package com.bridazo.cleaner.screen.antivirus

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.screen.utils.Utils
import com.bridazo.cleaner.screen.utils.YandexHelper
import com.bridazo.cleaner.screen.view.CircularProgressBar

import javax.inject.Inject

class AntivirusFragment : Fragment() {
    private var listener: OnFragmentListener? = null
    private var mContext: Context? = null
    /**
     * Starts as RISK and is overwritten by checkProblem on every resume; the Scan click handler
     * reads it to choose the next screen.
     */
    private var status = RISK

    @Inject
    lateinit var keyStorage: KeyStorage
    lateinit var clipboard: ClipboardManager

    override fun onCreate(savedInstanceState: Bundle?) {
        (context!!.applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_antivirus, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent)
            .setProgressWidth(resources.getDimension(R.dimen.progress_width).toInt())
        // The ring is always drawn full, so only its colour shows the state.
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).setProgress(100)

        val ivRingSmall = requireView().findViewById<ImageView>(R.id.ivRingSmall)
        val ivRingLight = requireView().findViewById<ImageView>(R.id.ivRingLight)
        val ivRingBig = requireView().findViewById<ImageView>(R.id.ivRingBig)
        Common.startPulseAnimation(ivRingSmall, ivRingLight, ivRingBig)

        // initAdHelper runs on every click, before either screen is started, with the same three
        // ad string ids each time.
        requireView().findViewById<Button>(R.id.btnScan).setOnClickListener {
            (mContext!!.applicationContext as Delegate).initAdHelper(
                R.string.ad_inter_antivirus3,
                R.string.ad_inter_antivirus2,
                R.string.ad_inter_antivirus1
            )
            if (status == SAFE) {
                // The cast requires the host activity to be an AppCompatActivity as well as an
                // OnFragmentListener.
                startActivity(FinishActivity.makeIntent(mContext!! as AppCompatActivity, getString(R.string.finish_antivirus_desc), FinishActivity.ANTIVIRUS))
            } else {
                startActivity(Intent(mContext, AntivirusActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("StartAntivirus Screen")
        // Re-evaluated on each resume, so returning from a scan or a clipboard change updates the
        // state.
        checkProblem()
    }

    private fun checkProblem() {
        // Stays empty when there is no primary clip, its first item is null, or that item has no
        // text.
        var clip = ""
        if (clipboard.hasPrimaryClip()) {
            if (clipboard.primaryClip!!.getItemAt(0) != null) {
                if (clipboard.primaryClip!!.getItemAt(0).text != null) clip =
                    clipboard.primaryClip!!.getItemAt(0).text.toString()
            }
        }
        val color: Int
        // Never scanned, or text left in the clipboard, counts as a risk
        if (keyStorage.timeLastAntivirusScan == 0L || !clip.isEmpty()) {
            status = RISK
            color = R.color.little
            requireView().findViewById<TextView>(R.id.tvStatusBig).setText(R.string.antivirus_risk)
            // RISK hides tvStatus1, and tvStatus2 shows a fixed prompt instead of a time since the
            // last scan.
            requireView().findViewById<TextView>(R.id.tvStatus1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvStatus2).text = getString(R.string.antivirus_scan_status)
        } else if ((keyStorage.timeLastAntivirusScan + 1 * 24 * 60 * 60 * 1000) < System.currentTimeMillis()) {
            status = WARNING
            color = R.color.yellow
            requireView().findViewById<TextView>(R.id.tvStatusBig).setText(R.string.antivirus_scan)
            requireView().findViewById<TextView>(R.id.tvStatus1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvStatus2).text = Utils.getTimeAgo(keyStorage.timeLastAntivirusScan, context!!)
        } else {
            status = SAFE
            color = R.color.green
            requireView().findViewById<TextView>(R.id.tvStatusBig).setText(R.string.antivirus_safe)
            requireView().findViewById<TextView>(R.id.tvStatus1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvStatus2).text = Utils.getTimeAgo(keyStorage.timeLastAntivirusScan, context!!)
        }
        // One colour resource drives the ring, the icon tint and tvStatus2. SRC_IN keeps the
        // icon's shape (alpha) and replaces its colour.
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).progressColor = ContextCompat.getColor(mContext!!, color)
        requireView().findViewById<ImageView>(R.id.ivStatus).setColorFilter(ContextCompat.getColor(mContext!!, color), PorterDuff.Mode.SRC_IN)
        requireView().findViewById<TextView>(R.id.tvStatus2).setTextColor(ContextCompat.getColor(mContext!!, color))
    }

    private fun isLockEnabled(): Boolean {
        // Without usage stats access, and when hasUsageAccessSettings holds, the lock counts as off even if a
        // key is stored.
        if (!SystemUtils.isStatAccessPermissionSet(context!!) && SystemUtils.hasUsageAccessSettings(context!!)) return false
        // The lock counts as on only when a non-empty key is stored and the enabled flag is also
        // set.
        if (!TextUtils.isEmpty(keyStorage.keyLock) && keyStorage.isLockEnabled) return true

        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching to a host without OnFragmentListener fails at once, rather than later at the
        // mContext!! dereferences.
        if (context is OnFragmentListener) {
            mContext = context
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, mContext is null, so code reading mContext!! must run only while attached.
        mContext = null
        listener = null
    }

    interface OnFragmentListener

    companion object {
        private const val EXTRA_CATEGORY_ID = "category_id"

        /**
         * The three values are only compared for equality against status.
         */
        const val SAFE = 1
        const val RISK = 2
        const val WARNING = 3
    }
}
