/*
 * Exercises the CPU, battery and antivirus tabs of the main screen, each test on a new Phone from
 * reset(). tab() opens the main screen and taps a tab by index. page() finds the matching
 * fragment's view on the front screen, and the text and tap extensions read and click views by id,
 * idling after each tap. Scanning and app listing take real time, so until() alternates 100 ms
 * sleeps with phone steps. listedApps() waits for AppActivity's loading view to hide before it
 * reads the rows.
 */
package com.bridazo.cleaner

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusCleanActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusFragment
import com.bridazo.cleaner.screen.battery.BatteryFragment
import com.bridazo.cleaner.screen.common.AppActivity
import com.bridazo.cleaner.screen.cpu.CpuFragment
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.lock.LockAppActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    /**
     * Replaced before each test, so a test never reuses an earlier test's Phone.
     */
    private lateinit var phone: Phone

    @Before
    fun reset() {
        phone = Phone()
    }

    /** Opens the main screen and taps tab [index]; returns that tab's page. */
    private inline fun <reified T> tab(index: Int): View {
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java))
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.view.performClick()
        phone.idle()
        return page<T>()
    }

    /**
     * first throws when no fragment of type T is attached to the front screen, and requireView
     * throws if that fragment has no view yet.
     */
    private inline fun <reified T> page(): View =
        (phone.front as AppCompatActivity).supportFragmentManager.fragments.first { it is T }.requireView()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); phone.idle() }
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); phone.idle() }

    /** Runs the phone (real time too) until [done], for at most about [seconds] seconds. */
    private fun until(seconds: Int, done: () -> Boolean) {
        // seconds × 8 rounds of a 100 ms sleep plus a phone step, skipped once done holds;
        // until(10) allows 80 rounds, or 8 s of sleep plus the steps' own time.
        repeat(seconds * 8) { if (!done()) { Thread.sleep(100); phone.run(1) } }
    }

    /** The app list of AppActivity once it is loaded. */
    private fun listedApps(): List<String> {
        val apps = phone.front as AppActivity
        // Waits up to about 10 s for the loading view to hide, then one more step lets the list
        // bind its rows.
        until(10) { apps.findViewById<View>(R.id.flLoading).visibility == View.GONE }
        phone.run(1)
        val list = apps.findViewById<RecyclerView>(R.id.recyclerView)
        // Only rows attached to the RecyclerView are read, which is enough for the short lists
        // used here.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    @Test
    fun cpuShowsSensorTemperatureAndCoolClosesUserApps() {
        phone.install("com.example.game", "Game")
        phone.install("com.example.system", "System tool", ApplicationInfo.FLAG_SYSTEM)
        // An ambient-temperature sensor, so the reading comes from a sensor event.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE)
        val sensors = shadowOf(phone.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(sensor)
        val cpu = tab<CpuFragment>(2)
        // 38.6 is shown as 38°, so the value is cut off, not rounded.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(38.6f)).setTimestamp(1).build())
        assertEquals("38°", cpu.text(R.id.tvTemperature))

        cpu.tap(R.id.btnCool)
        // The system app is left out, and only Game is listed.
        assertEquals(listOf("Game"), listedApps())
        phone.front!!.tap(R.id.btnClean)
        val am = phone.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Clean killed the listed app's background processes.
        assertEquals("com.example.game", shadowOf(am).backgroundPackage)
        assertEquals("Running apps closed, CPU cooled", (phone.front as FinishActivity).text(R.id.tvStatus))
    }

    @Test
    fun cpuWithoutSensorOrThermalZoneSaysNoSensor() {
        // No sensor is added in this test.
        assertEquals("No temperature sensor", tab<CpuFragment>(2).text(R.id.tvStatus))
    }

    @Test
    fun batteryLevelGivesTimesAndOptimizeListsApps() {
        phone.install("com.example.game", "Game")
        // Sent as sticky, so the fragment gets level 57 as soon as it registers for battery
        // changes.
        phone.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57))
        val battery = tab<BatteryFragment>(3)
        // 57 % = 11.4 h of use; calls 57 / 2.1 = 2.7 h, video 57 / 2.01 = 2.8 h, wifi 57 / 1.55 = 3.6 h
        assertEquals(listOf("57", "11h 24m", "2h 42m", "2h 48m", "3h 36m"),
            listOf(R.id.tvPercent, R.id.tvTime, R.id.tvCallDuration, R.id.tvVideoDuration, R.id.tvWifiDuration).map { battery.text(it) })

        battery.tap(R.id.btnOptimize)
        assertEquals("Optimize battery", phone.front!!.text(R.id.tvTitle))
        assertEquals(listOf("Game"), listedApps())
        // an unchecked app is left running
        phone.row("Game").findViewById<View>(R.id.cbDel).performClick()
        phone.front!!.tap(R.id.btnClean)
        assertEquals("Battery time increased", (phone.front as FinishActivity).text(R.id.tvStatus))
        // Null means no app's background processes were killed.
        assertNull(shadowOf(phone.app.getSystemService(ActivityManager::class.java)).backgroundPackage)
    }

    @Test
    fun scanFindsClipboardAndLockProblemsAndFixAllClearsClipboard() {
        // The scan's last stage takes a step per app; with 20 it lasts a few seconds.
        repeat(20) { phone.install("com.example.app$it", "App $it") }
        // The system app is left out of the count, so 20 apps are reported as scanned.
        phone.install("com.example.system", "System tool", ApplicationInfo.FLAG_SYSTEM)
        // Scanned just now: only the text in the clipboard makes it a risk.
        phone.app.keyStorage.timeLastAntivirusScan = System.currentTimeMillis()
        val clipboard = phone.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard text is shown back unchanged on the result screen.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "4111 1111 1111 1111"))
        val antivirus = tab<AntivirusFragment>(4)
        assertEquals("At risk", antivirus.text(R.id.tvStatusBig))

        antivirus.tap(R.id.btnScan)
        assertTrue(phone.front is AntivirusActivity)
        // Allows about 40 s for the scan to finish and its result screen to replace it.
        until(40) { phone.front !is AntivirusActivity }
        val clean = phone.front as AntivirusCleanActivity
        assertEquals("20 apps scanned, no viruses found", clean.text(R.id.tvDescVirus))
        assertEquals("4111 1111 1111 1111", clean.text(R.id.tvClipboard))

        // Fix all empties the clipboard, then offers the app lock; coming back from it ends the fix.
        clean.tap(R.id.btnClean)
        // Fix all replaces the clip with empty text instead of removing it.
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        phone.run(1)
        val lock = phone.front as LockAppActivity
        lock.onBackPressed()
        phone.idle()
        // The lock screen's cancel is delivered by hand to the clean screen as an activity result,
        // and that result ends the fix at FinishActivity.
        shadowOf(clean).receiveResult(Intent(clean, LockAppActivity::class.java), Activity.RESULT_CANCELED, null)
        phone.idle()
        assertTrue(phone.front is FinishActivity)
    }

    @Test
    fun oldScanWarnsAndCleanScanEndsSafe() {
        repeat(20) { phone.install("com.example.app$it", "App $it") }
        // A set and enabled lock removes the lock problem, while a last-scan time of 1 ms after
        // the epoch makes the scan old.
        phone.app.keyStorage.apply { keyLock = "0124"; isLockEnabled = true; timeLastAntivirusScan = 1L }
        val antivirus = tab<AntivirusFragment>(4)
        assertEquals("Scan needed", antivirus.text(R.id.tvStatusBig))

        antivirus.tap(R.id.btnScan)
        until(40) { phone.front !is AntivirusActivity }
        // When nothing is found, the scan goes straight to FinishActivity without the clean
        // screen.
        val finish = phone.front as FinishActivity
        assertEquals("No threats found", finish.text(R.id.tvStatus))
        // Finishing returns to the main screen, whose antivirus page now reads Safe.
        finish.finish()
        phone.idle()
        assertEquals("Safe", page<AntivirusFragment>().text(R.id.tvStatusBig))
        // While safe, Scan goes straight to the result.
        page<AntivirusFragment>().tap(R.id.btnScan)
        assertTrue(phone.front is FinishActivity)
    }
}
