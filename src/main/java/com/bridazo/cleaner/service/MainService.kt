/*
 * Runs a long-lived service that keeps an ongoing custom notification posted, takes a partial wake
 * lock for up to one hour, and listens for two broadcasts. Four notification tiles open
 * BlankActivity with indexes 0 to 3, and the flash tile broadcasts ACTION_FLASHLIGHT back to this
 * service's FlashReceiver, which toggles the camera flash. Each start command fills the shared
 * HASH_MAP_NAMES with labels of non-system launcher apps on a new thread. ClearReceiver reads that
 * map when a package is fully removed, and onDestroy undoes what onCreate set up.
 */
package com.bridazo.cleaner.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.blank.BlankActivity
import com.bridazo.cleaner.screen.clear_junk.ClearJunkActivity
import com.bridazo.cleaner.utils.Factory
import com.bridazo.cleaner.utils.Flashlight

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject

class MainService : Service() {


    /**
     * Filled by the component in onCreate before any receiver is registered, so ClearReceiver can
     * read it as soon as a broadcast arrives.
     */
    @Inject
    lateinit var keyStorage: KeyStorage

    /**
     * Both receivers are kept so onDestroy can unregister the same instances it registered.
     */
    private var flashReceiver: FlashReceiver? = null
    private var clearReceiver: ClearReceiver? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Stays null if Factory.getFlashlight throws, and then the ?. calls in startCamera and
     * stopCamera do nothing.
     */
    private var flashlight: Flashlight? = null

    companion object {
        val TAG = MainService::class.java.simpleName
        var channelId: String = "Optimizer"
            private set
        var NOTIFICATION_ID: Int = 7
            private set
        /**
         * Maps package name to its visible label. It is written by the fillMapNames thread and
         * read and removed on the receiver side, so it is a concurrent map.
         */
        val HASH_MAP_NAMES = ConcurrentHashMap<String, String>()


        var ACTION_FLASHLIGHT = "com.bridazo.cleaner.service.flashlight.ACTION"
            private set
        /**
         * The flash state is tracked only by toggling this flag and is never read back from the
         * hardware; it lives in the companion, so it survives a new service instance.
         */
        var isFlashOn = false
        /**
         * 3,600,000 ms; acquire(TIMEOUT) lets the lock expire on its own after one hour.
         */
        private val TIMEOUT = TimeUnit.HOURS.toMillis(1)
        private var LOCK_TAG = "com.bridazo.cleaner:wakelog"
    }

    /**
     * Set in onStartCommand before the thread that reads it starts, so fillMapNames sees it
     * assigned.
     */
    var pm: PackageManager? = null

    override fun onCreate() {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate()
        clearReceiver = ClearReceiver()
	    // Package broadcasts carry a "package:" data URI, so without the data scheme this filter
	    // would not match them.
	    registerReceiver(clearReceiver, IntentFilter().apply {
		    addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
		    addDataScheme("package")
	    })
        flashReceiver = FlashReceiver()
	    registerReceiver(flashReceiver, IntentFilter().apply { addAction(ACTION_FLASHLIGHT) })
        showNotification()
        (getSystemService(Context.POWER_SERVICE) as PowerManager)?.let { powerManager ->
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG)
            // Without reference counting, one release() frees the lock however many times it was
            // acquired.
            wakeLock?.setReferenceCounted(false)
            wakeLock?.acquire(TIMEOUT)
            try {
                flashlight = Factory.getFlashlight(this)
            } catch (ex: RuntimeException) {

            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The notification is reposted on every start. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless a new start arrives.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        showNotification()
        pm = getPackageManager()
        // Each start spawns a fresh thread; repeated runs overwrite the same keys, and entries
        // leave the map only through ClearReceiver.
        Thread(Runnable { fillMapNames() }).start()
        return START_NOT_STICKY
    }


    private fun showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification(this))
        } else {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, getNotification(this))
        }
    }

    private fun switchFlashLight() {
        Log.d(TAG, "switchFlashLight")
        // isFlashOn is toggled before the flash call. If turning the flash on throws, the flag
        // stays true, and the next tap takes the off branch.
        isFlashOn = !isFlashOn
        if (isFlashOn) {
            try {
                startCamera()
            } catch (e: Exception) {
                Toast.makeText(this, R.string.err_available, Toast.LENGTH_SHORT).show()
            }
        } else {
            stopCamera()
        }
    }

    private fun stopCamera() {
        Log.d(TAG, "stopCamera")
        flashlight?.turnFlashOff()
    }

    @Throws(IOException::class)
    private fun startCamera() {
        Log.d(TAG, "startCamera")
        flashlight?.turnFlashOn()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearReceiver?.let {
            try {
                unregisterReceiver(clearReceiver)
                clearReceiver = null
            } catch (ex: Exception) {

            }
        }

        flashReceiver?.let {
            try {
                unregisterReceiver(flashReceiver)
                flashReceiver = null
            } catch (ex: Exception) {

            }
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true)
        wakeLock?.release()
    }

    private fun getNotification(context: Context): Notification {
        // The indexes 0 to 3 pair with the boost, memory, CPU and battery tiles below.
        val contentBoostIntent = BlankActivity.makeIntent(context, 0)
        val contentMemoryIntent = BlankActivity.makeIntent(context, 1)
        val contentCpuIntent = BlankActivity.makeIntent(context, 2)
        val contentBatteryIntent = BlankActivity.makeIntent(context, 3)
        // The intent carries only the action and no component, so it reaches the dynamically
        // registered FlashReceiver that filters on the same action.
        val intentFlash = Intent()
        intentFlash.action = ACTION_FLASHLIGHT
        contentBoostIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        contentMemoryIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        contentCpuIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        contentBatteryIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
	    // Each PendingIntent has its own request code (5 to 8, and 9 for the flash broadcast).
	    // With a shared code, intents equal under Intent.filterEquals would collapse into one, and
	    // FLAG_UPDATE_CURRENT would overwrite its extras.
	    val pendingBoostIntent = PendingIntent.getActivities(context, 5, arrayOf(contentBoostIntent), PendingIntent.FLAG_UPDATE_CURRENT)
	    val pendingMemoryIntent = PendingIntent.getActivities(context, 6, arrayOf(contentMemoryIntent), PendingIntent.FLAG_UPDATE_CURRENT)
	    val pendingCpuIntent = PendingIntent.getActivities(context, 7, arrayOf(contentCpuIntent), PendingIntent.FLAG_UPDATE_CURRENT)
	    val pendingBatteryIntent = PendingIntent.getActivities(context, 8, arrayOf(contentBatteryIntent), PendingIntent.FLAG_UPDATE_CURRENT)
        val pendingFlashIntent = PendingIntent.getBroadcast(context, 9, intentFlash, PendingIntent.FLAG_UPDATE_CURRENT)
        val contentView = RemoteViews(context.packageName, R.layout.layout_notif_main)
        contentView.setOnClickPendingIntent(R.id.llBoost, pendingBoostIntent)
        contentView.setOnClickPendingIntent(R.id.llMemory, pendingMemoryIntent)
        contentView.setOnClickPendingIntent(R.id.llCpu, pendingCpuIntent)
        contentView.setOnClickPendingIntent(R.id.llBattery, pendingBatteryIntent)
        contentView.setOnClickPendingIntent(R.id.llFlash, pendingFlashIntent)
        // From Android O a notification needs a channel, so that path creates it before building.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationBuilder(context)
        } else {
            NotificationCompat.Builder(context, channelId)
        }
        builder.setSmallIcon(R.drawable.cleaner_gray)
                .setContent(contentView)
                .setAutoCancel(false)
                .setOngoing(true)
        return builder.build()

    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getNotificationBuilder(context: Context): NotificationCompat.Builder {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel on every build leaves the user's channel settings
        // unchanged.
        val channel = NotificationChannel(channelId, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
        return NotificationCompat.Builder(context, channelId)
    }


    private fun fillMapNames() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // The list is null if pm was never set, and then the loop is skipped.
        val list = pm?.queryIntentActivities(intent, PackageManager.GET_SIGNATURES)

        if (list != null) {
            for (resolveInfo in list) {
                val appInfo = resolveInfo.activityInfo.applicationInfo
                // System apps are skipped, so only user-installed launcher apps get an entry. An
                // app with several launcher activities writes the same key again.
                if (appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {

                    // pm is non-null here because the list came from it.
                    HASH_MAP_NAMES[appInfo.packageName] = appInfo.loadLabel(pm!!).toString()
                }
            }
        }
    }

    inner class ClearReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
	            Intent.ACTION_PACKAGE_FULLY_REMOVED -> {
                    if (intent.data != null && keyStorage.isUninstallDialogEnabled) {
                        // For data "package:com.example.app", this yields "com.example.app".
                        val removedPackage = intent.data!!.encodedSchemeSpecificPart
                        if (HASH_MAP_NAMES.containsKey(removedPackage)) {
	                        // The label is read before removal, and removing the entry makes a
	                        // repeated broadcast for the same package do nothing.
	                        val clearJunkIntent = ClearJunkActivity.makeIntent(context, HASH_MAP_NAMES[removedPackage]!!)
                            HASH_MAP_NAMES.remove(removedPackage)
                            // NEW_TASK is required to start an activity from a receiver context,
                            // and CLEAR_TASK replaces any existing task for it.
                            clearJunkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            context.startActivity(clearJunkIntent)
                        }

                    }
                }
            }
        }
    }

    inner class FlashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any broadcast with ACTION_FLASHLIGHT toggles the flash; the intent's contents are
            // not checked.
            switchFlashLight()
        }
    }

}
