/*
 * Drives the reminder alarm, the ongoing notification's quick buttons and the uninstall prompt
 * through Robolectric. Each test builds a fresh Phone and opens screens or sends broadcasts the
 * way the system would. The private helpers read shadowed system services: alarms() returns the
 * AlarmManager's scheduled alarms, and reminder() returns the notification with id 9. toggle()
 * flips a switch on PopupPreferenceActivity, so preference changes go through the screen and not
 * storage. Several checks use reached() to accept FinishActivity in place of the action's screen,
 * because those screens move on by themselves.
 */
package com.bridazo.cleaner

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.viewpager.widget.ViewPager
import com.bridazo.cleaner.alarm.AlarmBootReceiver
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.blank.BlankActivity
import com.bridazo.cleaner.screen.boost.BoostActivity
import com.bridazo.cleaner.screen.clean.CleanActivity
import com.bridazo.cleaner.screen.clear_junk.ClearJunkActivity
import com.bridazo.cleaner.screen.common.AppActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.settings.PopupPreferenceActivity
import com.bridazo.cleaner.service.MainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemindersTest {


    /** The action's screen, or the Finish screen it moves on to by itself (its steps run in real time). */
    private fun Phone.reached(screen: Class<*>, finished: String) =
            screen.isInstance(front) || front is FinishActivity && texts().contains(finished)

    /**
     * Read afresh on each call, so it reflects cancels, re-arms and ShadowAlarmManager.reset().
     */
    private fun Phone.alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Null when no notification with id 9 is posted; each fired alarm is read back under this same
     * id, so a new reminder replaces the previous one.
     */
    private fun Phone.reminder() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9)

    /** Taps a switch of the popup preference screen, as the user does. */
    private fun Phone.toggle(key: String) {
        // A fresh PopupPreferenceActivity on each call, so the click flips whatever value the
        // switch currently holds.
        val screen = open(Intent(app, PopupPreferenceActivity::class.java)) as AppCompatActivity
        val prefs = screen.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        // The !! makes a mistyped key fail here instead of quietly toggling nothing.
        prefs.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
        // Finishing and idling lets the preference change's effects, such as cancelling or
        // re-arming the alarm, run before the caller asserts.
        screen.finish()
        idle()
    }

    /** The main screen arms the alarm; each alarm posts the next entry's reminder; a tap opens it. */
    @Test
    fun popupRemindersTakeTurnsAndOpenTheirScreen() {
        val phone = Phone()
        phone.open(Intent(phone.app, OptimizerActivity::class.java))
        // single() both fetches the alarm and asserts that opening the main screen scheduled
        // exactly one.
        val alarm = phone.alarms().single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.interval)
        // The boot receiver must be enabled, because popupSwitchCancelsAndBootRearms relies on it
        // to re-arm after a reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, phone.app.packageManager
                .getComponentEnabledSetting(ComponentName(phone.app, AlarmBootReceiver::class.java)))

        // Five fires for four reminder types: the fifth title equals the first, which shows the
        // rotation wraps after type 3.
        val titles = listOf("Phone is slowing down", "Junk files found", "CPU is running hot", "Battery is draining fast", "Phone is slowing down")
        for ((type, title) in titles.withIndex()) {
            // Fired through the shadow so the receiver runs as if the system delivered it;
            // single() also checks that one repeating alarm is still the only one scheduled.
            shadowOf(phone.app.getSystemService(AlarmManager::class.java)).fireAlarm(phone.alarms().single())
            phone.idle()
            val reminder = phone.reminder()
            assertEquals(title, reminder.extras.getString("android.title"))
            // The content intent carries the type index, and type % 4 maps the fifth fire (index
            // 4) back to 0.
            assertEquals(type % 4, shadowOf(reminder.contentIntent).savedIntent.getIntExtra("type", -1))
        }
        // The last reminder posted is type 0, and tapping it leads to BoostActivity.
        phone.reminder().contentIntent.send()
        phone.idle()
        assertTrue(phone.reached(BoostActivity::class.java, "Optimized!"))
    }

    /** The switch cancels the alarm and silences it; boot re-arms it only while popups are on. */
    @Test
    fun popupSwitchCancelsAndBootRearms() {
        val phone = Phone()
        phone.open(Intent(phone.app, OptimizerActivity::class.java))
        val alarm = phone.alarms().single()
        // Popups start on, since the main screen armed the alarm, so this toggle turns them off.
        phone.toggle("pref_popup_enabled")
        assertTrue(phone.alarms().isEmpty())
        // Sending the cancelled alarm's PendingIntent by hand, then rebooting, checks that the
        // receivers themselves obey the switch and don't rely on the cancel alone.
        alarm.operation!!.send()
        phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        phone.idle()
        assertTrue(phone.reminder() == null)
        assertTrue(phone.alarms().isEmpty())

        phone.toggle("pref_popup_enabled")
        assertEquals(1, phone.alarms().size)
        ShadowAlarmManager.reset() // a reboot clears the alarms
        phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        phone.idle()
        // Boot re-arms with the same half-day interval the main screen uses.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, phone.alarms().single().interval)
    }

    /** The ongoing notification's buttons route through BlankActivity; flash toggles the torch. */
    @Test
    fun quickActionButtonsOpenTheirScreensAndToggleTheTorch() {
        val phone = Phone()
        val cameras = shadowOf(phone.app.getSystemService(CameraManager::class.java))
        // Camera 0 has no flash, so the torch has to be found through FLASH_INFO_AVAILABLE, which
        // lands on camera 1.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        phone.open(Intent(phone.app, OptimizerActivity::class.java))
        // Opening the main screen started MainService in the foreground, and its notification
        // holds the quick buttons.
        val service = phone.services.filterIsInstance<MainService>().single()
        // Inflates the notification's RemoteViews into real views, so clicking them fires their
        // PendingIntents.
        val buttons = shadowOf(service).lastForegroundNotification.contentView.apply(phone.app, null)
        // Each press idles the phone and returns the screen that is then in front.
        fun press(id: Int) = buttons.findViewById<View>(id).performClick().also { phone.idle() }.let { phone.front }
        fun tab() = phone.front!!.findViewById<ViewPager>(R.id.viewPager).currentItem

        press(R.id.llBoost)
        assertTrue(phone.reached(BoostActivity::class.java, "Optimized!"))
        // Without storage permission, the memory button only opens the main screen on its Clean
        // tab (index 1); after the grant it cleans.
        assertTrue(press(R.id.llMemory) is OptimizerActivity)
        assertEquals(1, tab())
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        press(R.id.llMemory)
        assertTrue(phone.reached(CleanActivity::class.java, "Junk cleaned"))
        // The CPU and battery buttons open AppActivity with TYPE 3 and TYPE 4.
        assertEquals(3, (press(R.id.llCpu) as AppActivity).intent.getIntExtra("TYPE", 0))
        assertEquals(4, (press(R.id.llBattery) as AppActivity).intent.getIntExtra("TYPE", 0))

        press(R.id.llFlash)
        assertTrue(cameras.getTorchMode("1"))
        press(R.id.llFlash)
        assertFalse(cameras.getTorchMode("1"))
        // BlankActivity opened directly with type 7 lights the torch again, the same route the
        // flash button takes.
        phone.open(BlankActivity.makeIntent(phone.app, 7))
        assertTrue(cameras.getTorchMode("1"))

        // the torch camera gone: lighting it shows the error, turning it off stays quiet
        press(R.id.llFlash)
        cameras.removeCamera("1")
        press(R.id.llFlash)
        assertEquals("Flashlight is not available", ShadowToast.getTextOfLatestToast())
        press(R.id.llFlash)

        // Types 5 and 6 open the main screen on the tab with the same index.
        phone.open(BlankActivity.makeIntent(phone.app, 5))
        assertEquals(5, tab())
        phone.open(BlankActivity.makeIntent(phone.app, 6))
        assertEquals(6, tab())
        // the system stops the service: its wake lock goes with it
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.onDestroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    /** A mapped user app's removal opens ClearJunkActivity only while the prompt is on; Clean finishes. */
    @Test
    fun uninstallPromptOffersToCleanTheRemovedAppsJunk() {
        val phone = Phone()
        val pm = shadowOf(phone.app.packageManager)
        fun removed(pkg: String) {
            phone.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:$pkg")))
            phone.idle()
        }
        // One user app and one system app; only the user app's removal is expected to prompt.
        phone.install("com.example.game", "Space Game", 0)
        phone.install("com.example.tool", "System Tool", ApplicationInfo.FLAG_SYSTEM)
        // MainService fills HASH_MAP_NAMES in the background, so the loop waits up to about two
        // seconds (100 × 20 ms) for the game's entry.
        phone.app.startService(Intent(phone.app, MainService::class.java))
        phone.idle()
        repeat(100) { if (!MainService.HASH_MAP_NAMES.containsKey("com.example.game")) Thread.sleep(20) }
        // The packages are deleted before the broadcasts, so the prompt below has to take the
        // app's name from HASH_MAP_NAMES.
        pm.deletePackage("com.example.game")
        pm.deletePackage("com.example.tool")

        // Prompt off: a removal opens nothing.
        phone.toggle("pref_uninstall_dialog_enabled")
        removed("com.example.game")
        assertTrue(phone.front == null)

        phone.toggle("pref_uninstall_dialog_enabled")
        // Even with the prompt on, the system app's removal opens nothing.
        removed("com.example.tool")
        assertTrue(phone.front == null)
        removed("com.example.game")
        val junk = phone.front as ClearJunkActivity
        // junk.size is read back from the screen, so the check doesn't depend on how much junk was
        // found.
        assertTrue(phone.texts().contains("Space Game was uninstalled and left ${junk.size} of junk files. Clean them now?"))
        junk.findViewById<View>(R.id.btnEnable).performClick()
        phone.idle()
        val finish = phone.front as FinishActivity // it shows the status once the offline ad gives up
        // The finish status repeats the size shown in the prompt.
        assertEquals("${junk.size} of junk cleared", finish.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
