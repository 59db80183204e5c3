package com.bridazo.cleaner.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.blank.BlankActivity
import com.bridazo.cleaner.screen.lock.LockActivity

import javax.inject.Inject

/**
 * Watches which app comes to the front (usage-stats events, polled every POLL_INTERVAL) and shows
 * LockActivity over a locked app that has not been unlocked. An unlock lasts until another app
 * comes to the front when lockAfterCloseApp is on, otherwise until the screen goes off.
 */
class LockService : Service() {

    @Inject
    lateinit var keyStorage: KeyStorage

    companion object {
        /**
         * True from onCreate to onDestroy, so screens do not start the service twice.
         */
        var LAUNCHED = false

        /**
         * Sent by LockActivity after the right pattern, with the unlocked package in
         * LOCK_SERVICE_LASTAPP.
         */
        const val UNLOCK_ACTION = "UNLOCK_ACTION"
        const val LOCK_SERVICE_LASTAPP = "LOCK_SERVICE_LASTAPP"

        /**
         * Sent by LockFragment and LockPreferenceActivity after the locked set or the lock setting
         * changed.
         */
        const val PREF_CHANGE = "PREF_CHANGE"

        private const val CHANNEL_ID = "Lock"
        private const val NOTIFICATION_ID = 8
        private const val POLL_INTERVAL = 1000L
        // Events older than this are not looked at; a longer gap between polls loses nothing that
        // matters, because only the latest foreground app decides.
        private const val EVENT_WINDOW = 10_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var lockReceiver: LockReceiver? = null
    private var appsLocked: Set<String> = emptySet()
    private var lockAfterCloseApp = true
    private val unlockedApps = HashSet<String>()
    // Last app other than this one that came to the front, and the time of the newest event read.
    private var lastApp: String? = null
    private var lastEventTime = 0L

    private val pollRunnable = object : Runnable {
        override fun run() {
            checkForegroundApp()
            // The next check is posted only after this one ends, so checks never overlap. Both the
            // checks and the receiver run on the main thread, so unlockedApps is only touched from
            // that one thread.
            handler.postDelayed(this, POLL_INTERVAL)
        }
    }

    /**
     * keyStorage is injected first, because loadPrefs below reads it and reading an unset lateinit
     * property throws.
     */
    override fun onCreate() {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate()
        LAUNCHED = true
        showNotification()
        loadPrefs()

        val receiver = LockReceiver()
        lockReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(UNLOCK_ACTION)
            addAction(PREF_CHANGE)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // The app's own broadcasts arrive at a not-exported receiver, and so do system ones such as
        // SCREEN_OFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }

        // Polling starts after prefs and the receiver are in place. It goes on until onDestroy
        // removes the callback.
        handler.post(pollRunnable)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // sets up the receiver, prefs and polling again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(pollRunnable)
        lockReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (ex: Exception) {

            }
            lockReceiver = null
        }
        LAUNCHED = false
        stopForeground(true)
    }

    private fun loadPrefs() {
        // A null stored set counts as nothing locked.
        appsLocked = keyStorage.appsLocked ?: emptySet()
        lockAfterCloseApp = keyStorage.lockAfterCloseApp
    }

    /**
     * Reads the foreground moves since the last poll; when a new app other than this one came to
     * the front, relocks as lockAfterCloseApp says and shows the lock screen if that app needs it.
     */
    private fun checkForegroundApp() {
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - EVENT_WINDOW, now) ?: return
        val event = UsageEvents.Event()
        // Each poll reads the last 10 s, so up to ten polls see the same event. Comparing against
        // the previous poll's newest time, fixed here before the loop, reads each event once. An
        // event stamped exactly at that time is skipped.
        val readUntil = lastEventTime
        var frontApp: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND || event.timeStamp <= readUntil) continue
            lastEventTime = maxOf(lastEventTime, event.timeStamp)
            // LockActivity runs in this package, so showing it neither relocks nor counts as
            // leaving the locked app.
            if (event.packageName == packageName) continue
            // Only a change of foreground app relocks. The same app coming back, for example after
            // LockActivity closes, keeps its unlock.
            if (event.packageName != lastApp) {
                if (lockAfterCloseApp) unlockedApps.clear()
                lastApp = event.packageName
            }
            // The last foreground event in the batch wins, so only the newest app is checked for a
            // lock.
            frontApp = event.packageName
        }
        frontApp?.let { if (needsLock(it)) showLock(it) }
    }

    private fun needsLock(pkg: String): Boolean {
        // All four must hold: locking enabled, a non-empty stored key, the package in the locked
        // set, and no unlock in force for it.
        return keyStorage.isLockEnabled
                && keyStorage.keyLock.isNotEmpty()
                && appsLocked.contains(pkg)
                && !unlockedApps.contains(pkg)
    }

    private fun showLock(pkg: String) {
        val intent = LockActivity.makeIntent(this, pkg)
        // An activity started from a service context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun showNotification() {
        // From O the service must enter the foreground with this notification soon after
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification())
        } else {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, getNotification())
        }
    }

    /**
     * Tapping the notification opens the Lock tab through BlankActivity type 5.
     */
    private fun getNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists leaves the user's settings for it
            // unchanged, so this can run on every call.
            notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.optimizer_lock), NotificationManager.IMPORTANCE_LOW))
        }
        val contentIntent = BlankActivity.makeIntent(this, 5)
        // Together with NEW_TASK, CLEAR_TASK opens BlankActivity in a task emptied of whatever it
        // held.
        contentIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        var pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists from M on. From S on a PendingIntent must state IMMUTABLE or
        // MUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags = pendingFlags or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, contentIntent, pendingFlags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lock_vect)
                .setContentTitle(getString(R.string.optimizer_lock))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .build()
    }

    inner class LockReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // An unlock broadcast without the package extra is ignored.
                UNLOCK_ACTION -> intent.getStringExtra(LOCK_SERVICE_LASTAPP)?.let { unlockedApps.add(it) }
                PREF_CHANGE -> loadPrefs()
                // Without lockAfterCloseApp an unlock lasts until the screen goes off.
                Intent.ACTION_SCREEN_OFF -> unlockedApps.clear()
            }
        }
    }
}
