/*
 * Drives a simulated scan screen that steps through four stages, raising a percent counter on
 * timed ticks and tallying problems found. onCreate takes a snapshot of the clipboard text, starts
 * a thread that counts launchable apps, and schedules a 100 ms repeating task on a single-thread
 * executor that only posts updateProgress to the handler, so views change on the handler's thread.
 * The counting thread and the ticks share appCount and isAppCounted, and the last stage waits for
 * that flag. At 100 percent the ticks stop, the scan time is stored and, after a delay, the screen
 * hands off to the finish or the clean screen.
 */
package com.bridazo.cleaner.screen.antivirus

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.screen.utils.YandexHelper
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_antivirus.*

class AntivirusActivity : BaseActivity() {

    @Inject
    lateinit var keyStorage: KeyStorage

    // Read once in onCreate; a non-empty value makes the clipboard stage count a problem and show
    // a warning.
    var clipBoardText: String = ""

    // Stage time needed per percent step: the next step comes once launchTimeToNext exceeds delta
    // times currentStageProgress.
    private var delta: Long = 0
    // Length of the current stage in the same units; 0 means not chosen yet, which the last stage
    // uses to know it still has to set itself up.
    private var totalTimeToNext: Long = 0
    private var stage = 0
    // Stage time elapsed so far; it grows by 200 per tick in the first three stages and 300 in the
    // last, although ticks come every 100 ms, and resets to 0 when a stage ends.
    private var launchTimeToNext: Long = 0
    private var countProblem = 0
    // Written only by the counting thread and read on ticks; isAppCounted is set after the loop,
    // so once it reads true appCount is final.
    @Volatile private var appCount = 0
    @Volatile private var isAppCounted = false
    private var currentStageProgress = 0
    private var progressPercent = 0

    lateinit var clipboard: ClipboardManager
    private lateinit var pm: PackageManager
    private lateinit var ignorePackage: String

    var random: java.util.Random = java.util.Random()
    // Kept so stopUpdate can cancel the repeating tick.
    private var schedule: ScheduledFuture<*>? = null

    private val executorService = Executors.newSingleThreadScheduledExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_antivirus)
        pm = packageManager
        // This app's own package, skipped when counting.
        ignorePackage = packageName

        clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            if (clipboard.primaryClip!!.getItemAt(0) != null) {
                if (clipboard.primaryClip!!.getItemAt(0).text != null) {
                    clipBoardText = clipboard.primaryClip!!.getItemAt(0).text.toString()
                }
            }
        }

        ivBack.setOnClickListener {
            stopUpdate()
            finish()
        }
        Common.startPulseAnimation(ivRingSmall, ivRingLight, ivRingBig)
        // The ticks started next do not wait for this count; only the last stage does.
        Thread(Runnable { countActivity() }).start()
        runUpdate()
    }

    private val updateProgressTask = Runnable {
        updateProgress()
    }

    private val handler = Handler()

    private fun runUpdate() {
        // Cancels any earlier tick first so at most one schedule runs; the isShutdown check keeps
        // a late call from handing work to a shut-down executor, which would reject it.
        stopUpdate()
        if (!executorService.isShutdown) {
            schedule = executorService.scheduleAtFixedRate(
                {
                    // The executor thread only posts; updateProgress runs on the handler's thread
                    // because it touches views.
                    handler.post(updateProgressTask)
                }, 100, 100, TimeUnit.MILLISECONDS
            )
        }
    }

    private fun getNewTime(
        low: Int,
        high: Int,
        multiplier: Long
    ): Long {
        // Returns a random whole number from low up to high minus one, times multiplier:
        // getNewTime(2, 4, 500) gives 1000 or 1500, and getNewTime(10, 15, 300) gives 3000 to
        // 4200. high must exceed low, as nextInt needs a positive bound.
        return (random.nextInt(high - low) + low) * multiplier
    }

    private fun stopUpdate() {
        schedule?.cancel(false)
        // Ticks already posted are dropped too, so none runs updateProgress after a stop.
        handler.removeCallbacks(updateProgressTask)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("SearchAntivirus Screen")
    }

    override fun onDestroy() {
        super.onDestroy()
        this.stopUpdate()
        // Shutting down ends the executor's thread; removeCallbacksAndMessages(null) then clears
        // every pending post, including the delayed hand-off from launchNext.
        executorService.shutdown()
        handler.removeCallbacksAndMessages(null)
    }

    // Counts launcher activities, skipping this app, apps flagged as system and entries whose
    // resolved filter has the home category; an app with several launcher activities counts once
    // for each.
    private fun countActivity() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // GET_RESOLVED_FILTER asks for info.filter to be filled in, which the home check below
        // reads.
        val appsList = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)

        for (info in appsList) {
            val packageName = info.activityInfo.applicationInfo.packageName

            if (packageName == ignorePackage) continue

            // Kotlin's infix and binds tighter than !=, so this tests the masked flag bits against
            // 0.
            val isSystem = info.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            if (isSystem) continue

            val intentFilter = info.filter
            if (intentFilter != null) {
                val isHome = intentFilter.hasCategory(Intent.CATEGORY_HOME)
                if (isHome) continue
            }
            appCount++
        }
        isAppCounted = true
    }

    private fun updateProgress() {
        when (stage) {
            HISTORY, CLIPBOARD, LOCK -> {
                if (totalTimeToNext == 0L) {
                    // Example: a total of 1000 gives delta 333; with 200 added per tick the
                    // percent rises at stage times 200, 400, 800 and 1000, as each must beat 0,
                    // 333, 666 and 999.
                    totalTimeToNext = getNewTime(2, 4, 500)
                }
                if (delta == 0L) {
                    delta = (totalTimeToNext / 3)
                }
                launchTimeToNext += 200

                // The end-of-stage and status checks sit inside this step, so they only run on a
                // tick that also raises the percent.
                if (launchTimeToNext > delta * currentStageProgress) {
                    progressPercent += 1
                    currentStageProgress++
                    tvPercent.text = progressPercent.toString()
                    when (stage) {
                        HISTORY -> {
                            ivCurrent.setImageResource(R.drawable.ic_history)
                            tvCurrent.setText(R.string.antivirus_history)
                            ivStatus.setImageResource(0)
                        }
                        CLIPBOARD -> {
                            ivCurrent.setImageResource(R.drawable.ic_copy)
                            tvCurrent.setText(R.string.antivirus_conf_clipboard)
                            ivStatus.setImageResource(0)
                        }
                        LOCK -> {
                            ivCurrent.setImageResource(R.drawable.ic_lock_vect)
                            tvCurrent.setText(R.string.antivirus_lock)
                            ivStatus.setImageResource(0)
                        }
                    }

                    // The stage ends on the first step past its length plus 1000, leaving the
                    // status icon from the branch below on screen meanwhile; only here is a
                    // problem counted, at most once per stage.
                    if (launchTimeToNext > totalTimeToNext + 1000) {
                        if (stage == CLIPBOARD && clipBoardText.isNotEmpty()) {
                            countProblem++
                        } else if (stage == LOCK && !isLockEnabled()) {
                            countProblem++
                        }
                        tvStatus.text = countProblem.toString() + " " + getString(R.string.antivirus_problem)

                        currentStageProgress = 0
                        launchTimeToNext = 0

                        // Counters were reset above so the next stage starts a fresh timeline; the
                        // branches below choose its timing.
                        stage++
                        if (stage < VIRUS) {
                            totalTimeToNext = getNewTime(2, 4, 500)
                            delta = (totalTimeToNext / 3)
                        } else if (stage == VIRUS && !isAppCounted) {
                            // Zero leaves the setup to the else branch once isAppCounted turns
                            // true.
                            totalTimeToNext = 0
                        } else if (stage == VIRUS) {
                            ivCurrent.setImageResource(R.drawable.ic_virus)
                            tvCurrent.setText(R.string.antivirus_virus)
                            ivStatus.setImageResource(0)
                            // Example with appCount 10: 10 to 14 times 300 plus 1000 gives 4000 to
                            // 5200, and delta 400 to 520; the zero-app case divides by 1 to avoid
                            // dividing by zero.
                            totalTimeToNext = getNewTime(appCount, appCount + 5, 300) + 1000
                            if (appCount == 0) {
                                delta = totalTimeToNext / 1
                            } else {
                                delta = totalTimeToNext / appCount
                            }
                        }
                    } else if (launchTimeToNext > totalTimeToNext) {
                        // Past the stage length but before its end, the icon warns for a problem
                        // this stage will count, otherwise shows ok; HISTORY always shows ok.
                        if (stage == CLIPBOARD && clipBoardText.isNotEmpty()) {
                            ivStatus.setImageResource(R.drawable.ic_warning)
                        } else if (stage == LOCK && !isLockEnabled()) {
                            ivStatus.setImageResource(R.drawable.ic_warning)
                        } else {
                            ivStatus.setImageResource(R.drawable.ic_okey)
                        }
                    }
                }
            }
            else -> {
                // The app scan waits until the installed apps have been counted
                if (isAppCounted) {
                    // Reached when the stage became VIRUS before counting finished; this setup
                    // uses 200 and divides by 5 for zero apps, so with appCount 0 it gives 1000 to
                    // 1800 and delta 200 to 360.
                    if (totalTimeToNext == 0L) {
                        ivCurrent.setImageResource(R.drawable.ic_virus)
                        tvCurrent.setText(R.string.antivirus_virus)
                        ivStatus.setImageResource(0)
                        totalTimeToNext = getNewTime(appCount, appCount + 5, 200) + 1000
                        delta = if (appCount == 0) totalTimeToNext / 5 else totalTimeToNext / appCount
                    }
                    launchTimeToNext += 300

                    // This stage has no end of its own; it keeps adding one percent per qualifying
                    // tick until the check below sees 100.
                    if (launchTimeToNext > delta * currentStageProgress) {
                        progressPercent++
                        currentStageProgress++
                        tvPercent.text = progressPercent.toString()
                    }
                }
            }
        }

        // Checked after every tick in any stage; equality suffices because progressPercent only
        // ever rises by one.
        if (progressPercent == 100) {
            stopUpdate()
            ivStatus.setImageResource(R.drawable.ic_okey)
            launchNext()
        }
    }

    private fun isLockEnabled(): Boolean {
        // When SystemUtils reports the usage-stats permission missing while the usage access
        // settings screen exists, the lock counts as off whatever is stored; otherwise it needs a
        // non-empty stored key and the enabled flag.
        return if (!SystemUtils.isStatAccessPermissionSet(this) && SystemUtils.hasUsageAccessSettings(this)) {
            false
        } else {
            !TextUtils.isEmpty(keyStorage.keyLock) && keyStorage.isLockEnabled
        }
    }

    private fun launchNext() {
        // Stored when progress reaches 100, before the delay, so leaving the screen during the
        // delay still records the scan.
        keyStorage.timeLastAntivirusScan = System.currentTimeMillis()

        // The final ok icon stays for one second before moving on; a screen with no problems goes
        // to the finish screen, otherwise to the clean screen with the app count. Leaving the
        // screen first cancels it.
        handler.postDelayed({
            if (countProblem == 0) {
                val description = getString(R.string.finish_antivirus_desc)
                startActivity(FinishActivity.makeIntent(this, description, FinishActivity.ANTIVIRUS))
            } else {
                startActivity(AntivirusCleanActivity.makeIntent(this, appCount))
            }
            finish()
        }, 1000)
    }

    companion object {

        // Scan stages, in the order they run
        val HISTORY = 0
        /**
         * Stage numbers must stay consecutive from 0, because updateProgress moves on with stage++
         * and compares against VIRUS.
         */
        var CLIPBOARD = 1
            private set
        var LOCK = 2
            private set
        /**
         * Any stage value other than HISTORY, CLIPBOARD or LOCK goes to the app-count branch of
         * updateProgress.
         */
        var VIRUS = 3
            private set
    }
}
