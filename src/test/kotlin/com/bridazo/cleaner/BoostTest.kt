/*
 * Checks Boost through Phone: the main screen shows RAM read from the ActivityManager shadow, a
 * tap on Boost runs BoostActivity, and the flow ends on FinishActivity with the freed memory.
 * JUnit builds a new instance for each test, so each test gets its own Phone. The tests also check
 * that interstitials are loaded only for users without premium, and that app icons reach the app
 * list.
 */
package com.bridazo.cleaner

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.boost.BoostActivity
import com.bridazo.cleaner.screen.common.AppActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Boost, and ads on the flows. */
@RunWith(RobolectricTestRunner::class)
class BoostTest {

    private val phone = Phone()
    /**
     * The same ActivityManager whose memory Phone's init seeded from this machine; ram overwrites
     * it with fixed numbers.
     */
    private val am = phone.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * Both values are in bytes.
     */
    private fun ram(total: Long, avail: Long) =
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().also { it.totalMem = total; it.availMem = avail })

    /** Opens the main screen, notes what it shows, taps Boost. */
    private fun boost(): List<String> {
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java))
        // Read before the tap, since the tap moves on to another screen.
        val shown = phone.texts()
        main.findViewById<View>(R.id.btnBoost).performClick()
        phone.idle()
        return shown
    }

    @Test
    fun boostKillsLaunchableUserAppsAndShowsTheMemoryFreed() {
        phone.app.keyStorage.timeGetPremiumPerVideo = System.currentTimeMillis() // a subscriber
        // 3,000,000,000 of 4,000,000,000 bytes are in use, shown as "3.0 GB/4.0 GB" and 75
        // percent.
        ram(4_000_000_000, 1_000_000_000)
        phone.install("com.game")
        phone.install("com.chat")
        // Neither the system app nor the home app may be killed, so the count ends at "2/2", the
        // game and the chat app.
        phone.install("com.android.phone", flags = ApplicationInfo.FLAG_SYSTEM)
        phone.install("com.home", category = Intent.CATEGORY_HOME)
        var boost: Activity? = null
        // BoostActivity kills in onCreate; the system then has 500 MB more available.
        phone.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(a: Activity, b: Bundle?) {
                // PostCreated runs after onCreate returns, so later reads see 1,500,000,000 -
                // 1,000,000,000 = 500 MB more available, shown as "500.0 MB of memory freed".
                if (a is BoostActivity) { boost = a; ram(4_000_000_000, 1_500_000_000) }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        assertTrue(boost().containsAll(listOf("3.0 GB/4.0 GB", "75")))
        assertNull(phone.app.adHelper) // subscribers load no interstitials
        phone.runUntil(10) { phone.front is FinishActivity }
        assertEquals("2/2", boost!!.findViewById<TextView>(R.id.tvProgressApp).text.toString())
        // The shadow keeps the last package passed to killBackgroundProcesses; either user app is
        // accepted.
        assertTrue(shadowOf(am).backgroundPackage in setOf("com.game", "com.chat"))
        phone.run(2)
        assertTrue("500.0 MB of memory freed" in phone.texts(phone.front as FinishActivity))
    }

    @Test
    fun finishShowsItsResultOnlyOnceTheActionsInterstitialsFail() {
        boost()
        // No premium here, so the ad helper exists.
        val finish = phone.run(10) as FinishActivity
        assertNotNull(phone.app.adHelper)
        val result = finish.findViewById<View>(R.id.btnComplete)
        // The result button stays hidden until the interstitials fail, which offline takes real
        // time; runUntil allows up to 180 seconds.
        assertFalse(result.isShown)
        assertTrue(phone.runUntil { result.isShown })
    }

    @Test
    fun appIconsArriveInTheAppList() {
        phone.install("com.game")
        val icon = BitmapDrawable(phone.app.resources, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))
        shadowOf(phone.app.packageManager).setApplicationIcon("com.game", icon)
        val list = phone.open(Intent(phone.app, AppActivity::class.java).putExtra("TYPE", 4))
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Icons load after the list first draws; the check polls the first row's ImageView for up
        // to 20 seconds.
        assertTrue(phone.runUntil(20) { rows.getChildAt(0)?.findViewById<ImageView>(R.id.ivIcon)?.drawable != null })
    }
}
