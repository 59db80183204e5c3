/*
 * Shows internal storage usage as a used/total label, a whole-number percentage and a circular
 * progress bar, and passes taps on the clean button to the hosting activity. The host is captured
 * in onAttach as both the context and the listener, so the view setup in onViewCreated and the
 * refresh in onResume rely on attachment having come first. onDetach clears both. Usage is
 * recomputed on every resume, so the numbers follow changes made while the fragment was off
 * screen.
 */
package com.bridazo.cleaner.screen.clean

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.utils.MemoryUtils
import com.bridazo.cleaner.screen.utils.YandexHelper
import com.bridazo.cleaner.screen.view.CircularProgressBar

/**
 * Activities that contain this fragment must implement the
 * [CleanFragment.OnFragmentListener] interface
 * to handle interaction events.
 */

class CleanFragment : Fragment() {

    /**
     * Set only when the host implements OnFragmentListener and null after onDetach, so the click
     * handler's non-null assertion holds only while the fragment is attached.
     */
    private var listener: OnFragmentListener? = null
    /**
     * The same object as listener, kept as a Context for color lookups; reading it with !! before
     * onAttach or after onDetach throws.
     */
    private var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clean, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).setProgressColor(ContextCompat.getColor(mContext!!, R.color.yellow))
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).setProgressWidth(resources.getDimension(R.dimen.progress_width).toInt())
        // The three ring images are passed in small, light, big order.
        Common.startPulseAnimation(
            requireView().findViewById<ImageView>(R.id.ivRingSmall),
            requireView().findViewById<ImageView>(R.id.ivRingLight),
            requireView().findViewById<ImageView>(R.id.ivRingBig)
        )
    }

    override fun onResume() {
        super.onResume()
        updateProgress()
        YandexHelper.reportScreen("StartClean Screen")
    }

    /**
     * Used bytes are total minus available, and the percent is truncated toward zero. For example,
     * 64 GB total with 16 GB free gives 48 / 64 * 100 = 75.0, shown as 75. A zero total makes 0.0
     * / 0.0 NaN, which toInt turns into 0.
     */
    private fun updateProgress() {
        val totalMemory = MemoryUtils.getTotalInternalMemorySize()
        val usingMemory = totalMemory - MemoryUtils.getAvailableInternalMemorySize()
        val percent = (usingMemory.toDouble() / totalMemory.toDouble() * 100.0).toInt()
        requireView().findViewById<TextView>(R.id.tvUsing).text = MemoryUtils.humanReadableByteCount(usingMemory, true) + "/" + MemoryUtils.humanReadableByteCount(totalMemory, true)
        requireView().findViewById<TextView>(R.id.tvPercent).text = percent.toString()
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).setProgress(percent)
        // The click listener is set again on each resume and replaces the previous one.
        requireView().findViewById<Button>(R.id.btnClean).setOnClickListener {
            listener!!.onCleanClick()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, rather than at first click, if the host does not implement the
        // interface.
        if (context is OnFragmentListener) {
            mContext = context
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentListener {
        fun onCleanClick()
    }

    companion object
}
