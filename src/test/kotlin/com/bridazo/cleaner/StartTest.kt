/*
 * Follows the app from launch: the splash screen, the main screen with its tabs, service and
 * launch-count prompt, the exit path, the rate dialog after a finished action, and the reopen
 * screen on coming back from the background. Launch counts and premium times are set on keyStorage
 * before any screen opens, because the screens read them when they start. A recent
 * timeGetPremiumPerVideo makes the user a subscriber, which removes the wait for ads.
 */
package com.bridazo.cleaner

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusDialog
import com.bridazo.cleaner.screen.exit.ExitActivity
import com.bridazo.cleaner.screen.exit.ExitAppDialog
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.rate.RateDialog
import com.bridazo.cleaner.screen.reopen.ReopenActivity
import com.bridazo.cleaner.screen.splash.SplashActivity
import com.bridazo.cleaner.service.MainService
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, main screen, reopen interstitial. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Null when no fragment has that tag, so assertNull checks that a dialog was not shown.
     */
    private fun AppCompatActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    @Test
    fun launcherStartWaitsForTheFailingInterstitialsThenOpensTheMainScreen() {
        val phone = Phone()
        phone.open(phone.launcherIntent())
        // After 30 steps the splash is still up, waiting on interstitials that fail offline.
        assertTrue(phone.run(30) is SplashActivity)
        assertTrue(phone.runUntil { phone.front is OptimizerActivity })
        val main = phone.front as OptimizerActivity
        // The first launch counts as 1.
        assertEquals(1, phone.app.keyStorage.countLaunch)
        assertNull(main.dialog(AntivirusDialog.TAG)) // the prompt waits for the second launch
    }

    @Test
    fun subscriberLeavesTheSplashAfterTwoSeconds() {
        val phone = Phone()
        // A fresh premium stamp makes the user a subscriber, so the splash loads no ads.
        phone.app.keyStorage.timeGetPremiumPerVideo = System.currentTimeMillis()
        phone.open(phone.launcherIntent())
        assertTrue(phone.run(1) is SplashActivity)
        // Still the splash after 1 step, and the main screen after 2 more.
        assertTrue(phone.run(2) is OptimizerActivity)
    }

    @Test
    fun mainScreenOnTheSecondLaunchAndExit() {
        val phone = Phone()
        // A stored count of 2 makes this the second launch, when the antivirus prompt appears.
        phone.app.keyStorage.countLaunch = 2
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java)) as OptimizerActivity
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(
            listOf("Boost", "Clean", "CPU", "Battery", "Antivirus", "Lock", "Notifications", "Settings"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The main screen starts MainService.
        assertTrue(phone.services.any { it is MainService })
        assertNotNull(main.dialog(AntivirusDialog.TAG))

        // A back key event sent through dispatchKeyEvent opens ExitAppDialog instead of finishing
        // the screen.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        phone.idle()
        val exit = main.dialog(ExitAppDialog.TAG) as DialogFragment
        exit.requireView().findViewById<View>(R.id.btnExit).performClick()
        phone.idle()
        assertTrue(phone.front is ExitActivity)
        // ExitActivity closes itself and leaves nothing in front.
        assertNull(phone.run(3))
    }

    @Test
    fun rateDialogFollowsOnlyTheFirstFinishedAction() {
        val phone = Phone()
        phone.app.keyStorage.timeGetPremiumPerVideo = System.currentTimeMillis() // no ads to wait for
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java)) as OptimizerActivity
        repeat(2) {
            // A finish screen for BOOST with an empty message; two back presses bring main to the
            // front.
            phone.open(FinishActivity.makeIntent(main, "", FinishActivity.BOOST))
            phone.run(2)
            repeat(2) { phone.front!!.onBackPressed(); phone.idle() }
            assertTrue(phone.front === main)
            val rate = main.dialog(RateDialog.TAG) as DialogFragment?
            assertEquals(it == 0, rate != null)
            rate?.dismiss()
            phone.idle()
        }
    }

    @Test
    fun comingBackToTheForegroundOpensReopenOnceNotAgainWithinTenSeconds() {
        val phone = Phone()
        // A subscriber's ReopenActivity closes at once, so the second return comes well within
        // the 10 s (of real time) on a loaded machine too.
        phone.app.keyStorage.timeGetPremiumPerVideo = System.currentTimeMillis()
        // Held here, not in the phone, to stop and restart it as pressing Home and coming back does.
        val main = Robolectric.buildActivity(OptimizerActivity::class.java).setup()
        // One step so the main screen's start-up work settles before it is left.
        phone.run(1)
        fun leaveAndComeBack(): String? {
            // Pause and stop, then restart and resume, are the calls the activity gets when Home
            // is pressed and the app is reopened.
            main.pause().stop()
            phone.run(2)
            main.restart().resume()
            // Peeked before idling, because the subscriber's ReopenActivity finishes at once and
            // is gone from the front afterwards.
            val next = shadowOf(phone.app).peekNextStartedActivity()?.component?.className
            phone.idle()
            return next
        }
        assertEquals(ReopenActivity::class.java.name, leaveAndComeBack())
        // ReopenActivity has already closed.
        assertNull(phone.front)
        // The second return, within ten seconds, starts nothing.
        assertNull(leaveAndComeBack())
    }
}
