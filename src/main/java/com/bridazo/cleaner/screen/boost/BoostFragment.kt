/*
 * Shows current RAM usage on a circular gauge and starts BoostActivity from its button. The host
 * context is stored in onAttach and must implement OnFragmentListener. The view code reads it
 * through mContext!!, so it only works while the fragment is attached, and onDetach clears it.
 * Usage figures and the click handler are refreshed on every onResume, so returning from a boost
 * shows new numbers.
 */
package com.bridazo.cleaner.screen.boost

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.utils.MemoryUtils
import com.bridazo.cleaner.screen.utils.YandexHelper
import com.bridazo.cleaner.screen.view.CircularProgressBar

class BoostFragment : Fragment() {

    private var listener: OnFragmentListener? = null

    private var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_boost, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Relies on mContext from onAttach, which runs before onViewCreated.
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).progressColor = ContextCompat.getColor(mContext!!, R.color.yellow)
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).progressWidth =
            resources.getDimension(R.dimen.progress_width).toInt()

        Common.startPulseAnimation(
            requireView().findViewById(R.id.ivRingSmall),
            requireView().findViewById(R.id.ivRingLight),
            requireView().findViewById(R.id.ivRingBig)
        )

    }

    override fun onResume() {
        super.onResume()
        updateProgress()
        YandexHelper.reportScreen("StartBoost Screen")
    }

    private fun updateProgress() {
        // Given a 4 GiB total and 1 GiB free, used is 3 GiB and percent is 75; dividing as a
        // double keeps the fraction until toInt truncates it.
        val totalRamMemory = MemoryUtils.getTotalRamMemorySize(mContext!!)
        val usedRamMemory = totalRamMemory - MemoryUtils.getFreeRamMemorySize(mContext!!)
        val percent =
            (usedRamMemory / totalRamMemory.toDouble() * 100).toInt()
        requireView().findViewById<TextView>(R.id.tvUsing).text =
            "${MemoryUtils.humanReadableByteCount(usedRamMemory, true)}/${
                MemoryUtils.humanReadableByteCount(totalRamMemory, true)
            }"
        requireView().findViewById<TextView>(R.id.tvPercent).text = percent.toString()
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).progress = percent
        // The listener is replaced on each resume, so only one handler stays attached. A click
        // casts the application context to Delegate, which throws if the application class is not
        // one, and sets up interstitial ads from three string IDs before opening BoostActivity.
        requireView().findViewById<Button>(R.id.btnBoost).setOnClickListener {
            (mContext!!.applicationContext as Delegate).initAdHelper(
                R.string.ad_inter_boost3,
                R.string.ad_inter_boost2,
                R.string.ad_inter_boost1
            )
            startActivity(Intent(mContext, BoostActivity::class.java))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rejects any host that is not an OnFragmentListener, failing the attach with a
        // RuntimeException.
        if (context is OnFragmentListener) {
            this.mContext = context
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After this, any later mContext!! access throws a NullPointerException.
        mContext = null
        listener = null
    }

    /**
     * Empty marker interface; onAttach only checks that the host implements it.
     */
    interface OnFragmentListener

    companion object {

        private const val EXTRA_CATEGORY_ID = "category_id"

    }

}
