package com.bridazo.cleaner

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.android.vending.billing.StandInStoreService
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.service.LockService
import com.bridazo.cleaner.service.MainService
import com.bridazo.cleaner.service.NLService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The phone's part around the app inside Robolectric: what the system would do on a device
 * (create the declared lifecycle provider, bind the store, start the activities and services the
 * app asks for, run the clock). The start and the tests drive the app through it.
 */
class Phone {

    /**
     * The cast fails unless the manifest's application class is Delegate.
     */
    val app: Delegate = RuntimeEnvironment.getApplication() as Delegate
    /**
     * The back stack: the last controller is the activity in front.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    val services = ArrayList<Service>()

    init {
        // A device creates the manifest's providers when the process starts; Robolectric only
        // on first use, and ProcessLifecycleOwner is set up by this one.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
        // A new process starts with the app's statics as declared.
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        BaseActivity.lastReopenLaunchTime = 0
        LockService.LAUNCHED = false
        NLService.listenerConnected = false
        MainService.isFlashOn = false
        MainService.HASH_MAP_NAMES.clear()
        // Nor does it count a started activity yet; in one JVM the owner would carry the
        // counts of the activities that earlier runs left open.
        val owner = ProcessLifecycleOwner.get()
        // These are private fields of ProcessLifecycleOwner looked up by name; if one is renamed,
        // getDeclaredField throws NoSuchFieldException.
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to false, "mStopSent" to false)
            .forEach { (name, value) -> owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value) }
        // A phone reports its own RAM and data partition: here, this machine's.
        val kB = File("/proc/meminfo").readLines().associate { it.substringBefore(':') to it.split(Regex("\\s+"))[1].toLong() }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().also { it.totalMem = kB.getValue("MemTotal") * 1024; it.availMem = kB.getValue("MemAvailable") * 1024 })
        val disk = app.filesDir
        // Block counts are bytes / BLOCK_SIZE, cut to Int; at 4096-byte blocks, sizes above about
        // 8.8 TB overflow.
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
            (disk.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (disk.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (disk.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        // Cleared first so one test's offers never reach the next. Amounts are micros: $1.99 ×
        // 1,000,000 = 1_990_000.
        StandInStoreService.reset()
        StandInStoreService.offerSubscription("sub_week", "$1.99", 1_990_000L, "USD")
        StandInStoreService.offerSubscription("sub_year", "$29.99", 29_990_000L, "USD")
        // bindService with this intent connects to this binder instead of resolving a real store
        // app.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            StandInStoreService.bindIntent(), StandInStoreService.componentName(), StandInStoreService.binder())
    }

    /** The activity in front, or null when none is left. */
    val front: Activity? get() = stack.lastOrNull()?.get()

    /** What the launcher starts: the manifest's MAIN/LAUNCHER activity. */
    fun launcherIntent(): Intent {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws when the manifest declares no launcher activity, or more than one.
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        return main.setComponent(ComponentName(info.packageName, info.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Starts [intent]'s activity in front of the current one and lets the main looper run. */
    fun open(intent: Intent): Activity {
        // As on a device, the old front is only paused here; it is not stopped.
        front?.let { stack.last().pause() }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs the activity through create, start, resume and visible.
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.add(controller)
        // Anything the new activity started is followed before returning.
        idle()
        return controller.get()
    }

    /**
     * Runs the clock [seconds] (with short real pauses, for the SDKs' own threads), starting what
     * the app asks for and dropping finished activities, as the system would.
     */
    fun run(seconds: Long = 1): Activity? {
        // Four 250 ms steps per second of clock: run(90) is 360 steps. The 5 ms sleep gives
        // background threads real time between steps.
        repeat((seconds * 4).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(5)
            follow()
        }
        return front
    }

    /** Runs the clock until [done], for at most [seconds] of real time: the ads SDK's own threads need it. */
    fun runUntil(seconds: Int = 180, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not looper time.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done() && System.nanoTime() < end) run(1)
        // Checked once more, so the result reflects the final state even when the deadline ended
        // the loop.
        return done()
    }

    /** Lets the app's own threads run, in short real pauses with the main looper, until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        // At most 400 rounds: about 8 s of real sleep and 20 s of looper clock.
        repeat(400) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            idle()
        }
        throw AssertionError("never: $what")
    }

    /** The list row on the front screen that shows [text]. */
    fun row(text: String): View {
        fun find(v: View): View? = when {
            v is TextView && v.text == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v: View? = null
        waitFor(text) { v = find(front!!.window.decorView); v != null }
        // Climbs to the direct child of the RecyclerView, which is the row; throws if the text is
        // not inside a RecyclerView.
        while (v!!.parent !is RecyclerView) v = v!!.parent as View
        return v!!
    }

    /** Installs an app with a launcher activity (and [category] besides), as a user would. */
    fun install(pkg: String, label: String = pkg, flags: Int = 0, category: String? = null) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            // The extra category goes on the same filter as MAIN/LAUNCHER.
            category?.let(::addCategory)
        })
    }

    /** Lets the main looper run the work that is due now, then follows what it started. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        follow()
    }

    private fun follow() {
        // Repeats until nothing changes: finished activities are dropped first, then started
        // services run, then started activities open.
        while (true) {
            val top = stack.lastOrNull()
            if (top != null && top.get().isFinishing) {
                // The activity below is restarted and resumed, as when returning to it.
                top.pause().stop().destroy()
                stack.remove(top)
                stack.lastOrNull()?.restart()?.resume()
                continue
            }
            val service = shadowOf(app).nextStartedService
            if (service != null) {
                startService(service)
                continue
            }
            val next = shadowOf(app).nextStartedActivity ?: break
            // open() follows in turn what the new activity starts. Intents for other packages are
            // only recorded.
            if (next.component?.packageName == app.packageName) open(next) else opened.add(next)
        }
    }

    /** Intents for other apps (settings, market, ...) that a device would hand to them. */
    val opened = ArrayList<Intent>()

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        // One instance per class: a repeated start of a running service is dropped, and
        // onStartCommand is not called again.
        if (services.any { it.javaClass.name == name }) return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Service>
        // onStartCommand gets flags 0 and startId 1.
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get())
    }

    /** The texts the front screen shows, in view order. */
    fun texts(activity: Activity? = front): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // isShown skips views hidden themselves or under a hidden parent.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity?.window?.decorView?.let { walk(it) }
        return out
    }

    /** Draws the front screen into a PNG file. */
    fun screenshot(file: File) {
        val view = front!!.window.decorView
        // Bitmap.createBitmap throws for a zero size, so the screen must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
