/*
 * Runs a boost pass: on creation it records used RAM and asks the system to kill the background
 * processes of each qualifying launchable app. It then animates a counter over those apps on a 100
 * ms timer. When the counter reaches the app count, it measures RAM again, turns the difference
 * into a status line, and opens FinishActivity once the activity is resumed. A single-thread
 * scheduler produces the ticks, and each tick is posted to the handler so that views are touched
 * only on the thread that created the activity.
 */
package com.bridazo.cleaner.screen.boost

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.MemoryUtils
import com.bridazo.cleaner.screen.utils.YandexHelper

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class BoostActivity : BaseActivity() {

    /**
     * Owns the ticking thread; onDestroy shuts it down, after which runUpdate schedules nothing.
     */
    private val executorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Advances by two per tick and is capped at appCount, the number of kill requests made in
     * launchBoost.
     */
    private var currentApp = 0
    private var appCount = 0
    /**
     * Used RAM in bytes, taken before the kill loop, as the baseline for the freed-memory figure.
     */
    private var usedRamMemoryValue = 0L
    /**
     * Set when the finish screen came due while the activity was paused; onResume consumes it.
     */
    private var isNeedLaunchNext = false
    private var isResume = false
    private var schedule: ScheduledFuture<*>? = null
    private val handler = Handler()
    private val updateProgressTask = Runnable { updateProgress() }
    /**
     * Text passed to FinishActivity; it stays empty when no memory was freed.
     */
    private var status = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boost)
        // Measured before launchBoost so that the baseline does not already include the effect of
        // the kills.
        usedRamMemoryValue = MemoryUtils.getTotalRamMemorySize(this) - MemoryUtils.getFreeRamMemorySize(this)
        launchBoost()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            stopUpdate()
            finish()
        }

        Common.startPulseAnimation(
            findViewById(R.id.ivRingSmall),
            findViewById(R.id.ivRingLight),
            findViewById(R.id.ivRingBig)
        )
    }

    private fun launchBoost() {
        val mActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val pm = packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Kill background processes of launchable non-system apps, skipping this app and home screens
        for (resolveInfo in pm.queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER)) {
            val applicationInfo = resolveInfo.activityInfo.applicationInfo
            if (applicationInfo != null &&
                applicationInfo.packageName != packageName &&
                applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0 &&
                (resolveInfo.filter == null || !resolveInfo.filter.hasCategory(Intent.CATEGORY_HOME))
            ) {
                // Counts kill requests, not processes actually stopped; this total is what the
                // progress display runs to.
                appCount++
                mActivityManager.killBackgroundProcesses(applicationInfo.packageName)
            }
        }
        runUpdate()
    }

    private fun runUpdate() {
        // Cancels any earlier schedule so that at most one timer is live.
        stopUpdate()
        if (!executorService.isShutdown) {
            schedule = executorService.scheduleAtFixedRate(
                { handler.post(updateProgressTask) }, 100,
                100, TimeUnit.MILLISECONDS
            )
        }
    }

    private fun stopUpdate() {
        // Passing false lets a tick that is already running complete without interruption, and a
        // post already queued on the handler can still run.
        schedule?.cancel(false)
    }

    public override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("SearchAppBoost Screen")
        isResume = true
        // Completes a transition that was deferred because the counter finished while the activity
        // was not in the foreground.
        if (isNeedLaunchNext) {
            isNeedLaunchNext = false
            launchNext()
        }
    }

    public override fun onPause() {
        super.onPause()
        isResume = false
    }

    public override fun onDestroy() {
        super.onDestroy()
        stopUpdate()
        executorService.shutdown()
    }

    /**
     * Starts FinishActivity only while resumed; otherwise it records the request for onResume.
     */
    private fun launchNext() {
        if (isResume) {
            startActivity(FinishActivity.makeIntent(this, status, FinishActivity.BOOST))
            finish()
        } else {
            isNeedLaunchNext = true
        }
    }

    private fun updateProgress() {
        // With appCount 5, the ticks give 2, 4 and then 5 (capped), so the percent reads 40, 80
        // and 100.
        currentApp += 2
        if (currentApp > appCount) currentApp = appCount
        findViewById<TextView>(R.id.tvPercent).text =
            (currentApp / appCount.toDouble() * 100).toInt().toString()
        findViewById<TextView>(R.id.tvProgressApp).text = "$currentApp/$appCount"
        if (currentApp == appCount) {
            stopUpdate()
            val used = MemoryUtils.getTotalRamMemorySize(this) - MemoryUtils.getFreeRamMemorySize(this)
            // Before minus after; for example, 3,000 MB used before and 2,600 MB after gives 400
            // MB freed, while a zero or negative result leaves status empty.
            val freedMemory = this.usedRamMemoryValue - used
            status = if (freedMemory > 0) "${MemoryUtils.humanReadableByteCount(freedMemory, true)} ${getString(R.string.finish_memory_freed)}" else ""
            launchNext()
        }
    }
}
