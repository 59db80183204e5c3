/*
 * Shows a device temperature as a number and on a circular progress bar, and opens the finish
 * screen when the cool button is tapped. The host activity must implement OnFragmentListener.
 * onAttach stores the host as mContext, onCreate and the view setup then use it, and onDetach
 * clears it. Each onResume either registers for ambient temperature sensor events or, when the
 * device has no such sensor, reads a thermal zone file once. onPause unregisters the sensor
 * listener. Every reading goes into currentTemperature, and updateTemperature draws it.
 */
package com.bridazo.cleaner.screen.cpu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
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
import com.bridazo.cleaner.screen.common.AppActivity
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.screen.utils.YandexHelper
import com.bridazo.cleaner.screen.view.CircularProgressBar

class CpuFragment : Fragment(), SensorEventListener {
    /**
     * Last reading in degrees Celsius, from either the sensor or the thermal file; it is truncated
     * to an Int wherever it is shown.
     */
    private var currentTemperature = 0f
    private var listener: OnFragmentListener? = null
    private lateinit var sensorManager: SensorManager
    /**
     * Non-null only between onAttach and onDetach; every `!!` on it relies on being called inside
     * that window.
     */
    private var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs after onAttach, so mContext is already set here.
        sensorManager = mContext!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cpu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).setProgressColor(
            ContextCompat.getColor(
                mContext!!,
                R.color.yellow
            )
        )
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent).setProgressWidth(
            resources.getDimension(R.dimen.progress_width).toInt()
        )
        val ivRingSmall = requireView().findViewById<ImageView>(R.id.ivRingSmall)
        val ivRingLight = requireView().findViewById<ImageView>(R.id.ivRingLight)
        val ivRingBig = requireView().findViewById<ImageView>(R.id.ivRingBig)
        Common.startPulseAnimation(ivRingSmall, ivRingLight, ivRingBig)

        // The click sets up the ad helper first and then starts the activity; the host must also
        // be an AppCompatActivity for the cast to succeed.
        requireView().findViewById<Button>(R.id.btnCool).setOnClickListener {
            (mContext!!.applicationContext as Delegate).initAdHelper(
                R.string.ad_inter_cpu3,
                R.string.ad_inter_cpu2,
                R.string.ad_inter_cpu1
            )
            startActivity(AppActivity.makeIntent(mContext!! as AppCompatActivity, FinishActivity.COOLER))
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration happens on every resume, and the unregister in onPause balances it.
        loadAmbientTemperature()
        YandexHelper.reportScreen("Cpu Screen")

    }

    override fun onPause() {
        super.onPause()
        unregisterAll()
    }

    private fun loadAmbientTemperature() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
        if (sensor != null) {
            // With the fastest delay, each delivered event rewrites both views.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        } else {
            // Thermal zone reports millidegrees Celsius
            currentTemperature =
                SystemUtils.readSystemFileAsInt("sys/class/thermal/thermal_zone0/temp")
                    .toFloat() / 1000
            // A value of 0 counts as "no reading". For example, a file value of 45000 gives 45.0
            // and is displayed, while 0 shows the no-sensor message instead.
            if (currentTemperature == 0f) {
                requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.cpu_no_sensor)
            } else {
                updateTemperature()
            }
        }
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        val values = sensorEvent.values
        // Only values[0] is used, so an empty array is skipped rather than indexed.
        if (values.isNotEmpty()) {
            currentTemperature = sensorEvent.values[0]
            updateTemperature()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    private fun updateTemperature() {
        // Truncates rather than rounds: 36.7 shows as "36°". The format also uses the default
        // locale.
        requireView().findViewById<TextView>(R.id.tvTemperature).text =
            String.format("%d\u00b0", currentTemperature.toInt())
        requireView().findViewById<CircularProgressBar>(R.id.cpbPercent)
            .setProgress(currentTemperature.toInt())
    }

    private fun unregisterAll() {
        // Removes this listener from every sensor it was registered on; when only the file
        // fallback ran, nothing is registered.
        sensorManager.unregisterListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails right at attach, before mContext
        // could be left null for later `!!` uses.
        if (context is OnFragmentListener) {
            mContext = context
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
        listener = null
    }

    /**
     * Has no members; only whether the host implements it is checked.
     */
    interface OnFragmentListener
    companion object
}
