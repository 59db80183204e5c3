/*
 * Shows the battery level with estimated durations for calls, video and Wi-Fi, refreshed from
 * battery-change broadcasts while the fragment is resumed, and starts the battery finish flow from
 * its button. The host activity must implement OnFragmentListener. onAttach keeps it as the
 * context that onResume, onPause and the click handler dereference, so those only work between
 * attach and detach. The receiver is registered in onResume and unregistered in onPause, so each
 * registration is paired.
 */
package com.bridazo.cleaner.screen.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.common.AppActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.YandexHelper
import kotlinx.android.synthetic.main.fragment_battery.view.*

class BatteryFragment : Fragment() {

    private var listener: OnFragmentListener? = null
    private var mContext: Context? = null
    val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

    interface OnFragmentListener

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_battery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnOptimize).apply {
            // The application context must be a Delegate and the host an AppCompatActivity, or
            // these casts throw.
            setOnClickListener {
                (mContext!!.applicationContext as Delegate).initAdHelper(
                    R.string.ad_inter_battery3,
                    R.string.ad_inter_battery2,
                    R.string.ad_inter_battery1
                )
                startActivity(AppActivity.makeIntent(mContext!! as AppCompatActivity, FinishActivity.BATTERY))
            }
        }
    }

    // Estimated remaining times, derived from the battery level
    private fun initTime(level: Int) {
        // Time is counted in tenths of an hour: level 57 gives 114, so 11 hours and (114 % 10) * 6
        // = 24 minutes.
        val hours = (2 * level) / 10
        val minutes = ((2 * level) % 10) * 6
        val timeHour = getString(R.string.battery_hour)
        val timeMinute = getString(R.string.battery_minute)

        // The animated setProgress overload exists only from API 24 (N), so older versions set
        // progress directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) view!!.pbBattery.setProgress(level, true)
        else view!!.pbBattery.progress = level

        view!!.tvPercent.text = "$level"

        view!!.tvTime.text = String.format("%d%s %d%s", hours, timeHour, minutes, timeMinute)
        // Same tenths-of-an-hour split with a different divisor: level 57 gives 27, shown as 2
        // hours and 42 minutes.
        val callDur: Int = (level / 2.1).toInt()
        view!!.tvCallDuration.text =
            String.format("%d%s %d%s", callDur / 10, timeHour, callDur % 10 * 6, timeMinute)

        // Level 57 / 2.01 truncates to 28, shown as 2 hours and 48 minutes.
        val videoDur: Int = (level / 2.01).toInt()
        view!!.tvVideoDuration.text =
            String.format("%d%s %d%s", videoDur / 10, timeHour, videoDur % 10 * 6, timeMinute)

        // Level 57 / 1.55 truncates to 36, shown as 3 hours and 36 minutes.
        val wifiDur: Int = (level / 1.55).toInt()
        view!!.tvWifiDuration.text =
            String.format("%d%s %d%s", wifiDur / 10, timeHour, wifiDur % 10 * 6, timeMinute)
    }

    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ACTION_BATTERY_CHANGED is sticky, so the current value arrives right after
            // registration. A missing extra falls back to 0, which shows zero durations.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            initTime(level)
        }
    }

    override fun onResume() {
        super.onResume()
        mContext!!.registerReceiver(mBroadcastReceiver, iFilter)
        YandexHelper.reportScreen("StartBattery Screen")
    }

    override fun onPause() {
        super.onPause()
        mContext!!.unregisterReceiver(mBroadcastReceiver)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach when the host lacks the interface, instead of failing later on a cast.
        if (context !is OnFragmentListener) throw RuntimeException("$context must implement OnFragmentListener")
        mContext = context
        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
        listener = null
    }
}
