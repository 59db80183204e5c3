/*
 * Intercepts notifications posted by other apps, cancels the clearable ones and stores their
 * title, text, time and package in DataRepository. The repository's notification list stream
 * drives one ongoing notification with up to five app icons, refreshed on each emission and
 * removed when the list is empty. Fields are injected in onCreate before anything else runs, and
 * the companion flag listenerConnected gates all cancelling, so nothing is cleared until
 * onListenerConnected has run. A local broadcast on ACTION_SERVICE with command "cancel" drops the
 * ongoing notification.
 */
package com.bridazo.cleaner.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.NotificationItem
import com.bridazo.cleaner.repository.DataRepository
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.blank.BlankActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.screen.utils.Utils

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

class NLService : NotificationListenerService()  {

    /**
     * Set by inject in onCreate; reading either field before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var dataRepository: DataRepository
    @Inject lateinit var keyStorage: KeyStorage

    private var nlServiceReceiver: NLServiceReceiver? = null
    /**
     * Cached in onCreate and passed to every notification build for icon lookup.
     */
    private lateinit var packageManagerI: PackageManager

    /**
     * Injection must come first, because showNotification and createListener below use the
     * injected repository.
     */
    override fun onCreate() {
        (applicationContext as Delegate).component
                .inject(this)
        super.onCreate()

        nlServiceReceiver = NLServiceReceiver()

        val filter = IntentFilter()
        filter.addAction(ACTION_SERVICE)
        LocalBroadcastManager.getInstance(this).registerReceiver(nlServiceReceiver!!, filter)
        packageManagerI = packageManager
        // Posts the notification with all icon slots transparent before the repository has emitted
        // anything.
        showNotification(ArrayList())
        createListener()
    }

    private fun showNotification(notificationItemList: List<NotificationItem>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the notification is attached to the service as its foreground
            // notification; older versions post it as a plain notification with the same id.
            startForeground(NOTIFICATION_ID, buildCustomViewNotification(this, packageManagerI, notificationItemList))
        } else {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, buildCustomViewNotification(this, packageManagerI, notificationItemList))
        }
    }

    fun createListener() {
        // Every emission rebuilds the whole notification, so icons always reflect the latest list;
        // the empty error handler ends the subscription silently on a stream error.
        val disposable = dataRepository.getNotificationItemList().subscribe({ list ->
            if (!list.isEmpty()) {
                showNotification(list)
            } else {
                showNotification(ArrayList())
                // The foreground notification is refreshed empty first and then removed, so the
                // icon slots are cleared before the notification goes; the system ignores a cancel
                // by id while the service is in the foreground.
                stopForeground(true)
                cancelNotification(this)
            }
        }) { }

        // Disposed in onDestroy so emissions stop reaching a dead service.
        compositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first so no further notifications are cancelled while the service shuts down.
        listenerConnected = false
        compositeDisposable.dispose()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nlServiceReceiver!!)
        stopForeground(true)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val clearIgnoreSet = keyStorage.appsIgnoreClearNotification
        // Both the feature toggle and a non-null ignore set are required; an empty set means no
        // app is exempt.
        if (keyStorage.isClearNotifAppsEnable && clearIgnoreSet != null) {
            val item = createNotificationItemAndCancel(sbn,clearIgnoreSet)
            if (item != null) {
                dataRepository.addNotificationItems(arrayListOf(item))
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {

    }

    /**
     * Sweeps notifications already on screen, since onNotificationPosted only sees new ones.
     */
    override fun onListenerConnected() {
        listenerConnected = true
        createNotificationList()
    }

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onListenerDisconnected() {
        listenerConnected = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Asks the system to reconnect the listener; before Android N the service stays
            // disconnected until rebound another way.
            NotificationListenerService.requestRebind(ComponentName(this, NLService::class.java))
        }
    }

    private fun createNotificationItemAndCancel(sbn: StatusBarNotification,
                                                    clearIgnoreSet: Set<String>): NotificationItem? {
        val packageName = sbn.getPackageName()
        // Skips ongoing and other non-clearable notifications, ignored apps and this app's own
        // notifications, so the service never cancels its own icon notification.
        if (sbn.isClearable && !TextUtils.isEmpty(packageName) && !clearIgnoreSet.contains(packageName)
                && packageName != getPackageName() && listenerConnected) {
            val time = sbn.postTime
            var title: String? = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            // A missing or empty title becomes "", so the !! below cannot throw; the same holds
            // for text.
            if (TextUtils.isEmpty(title)) {
                title = ""
            }
            var text: String? = sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            if (TextUtils.isEmpty(text)) {
                text = ""
            }

            val item = NotificationItem(title!!, text!!, time, packageName)
            // From Lollipop a notification is cancelled by its key, earlier by package, tag and
            // id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(sbn.key)
            } else {
                cancelNotification(sbn.packageName, sbn.tag, sbn.id)
            }
            return item
        }
        return null
    }

    private fun createNotificationList() {
        val items = ArrayList<NotificationItem>()
        val clearIgnoreSet = keyStorage.appsIgnoreClearNotification
        if (listenerConnected) {
            // The repository is called even when no notification qualified, in which case an empty
            // list is added.
            if (keyStorage.isClearNotifAppsEnable && clearIgnoreSet != null) {
                for (notification in activeNotifications) {
                    val item = createNotificationItemAndCancel(notification,clearIgnoreSet)
                    if (item != null) {
                        items.add(item)
                    }
                }
                dataRepository.addNotificationItems(items)
            }
        }
    }

    private fun buildCustomViewNotification(context: Context,
                                                  packageManager: PackageManager,
                                                  notificationItemList: List<NotificationItem>): Notification {

        val notifIntent = BlankActivity.makeIntent(context, 6)
        notifIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val contentText = context.getString(R.string.notif_clear)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same pending intent on each rebuild,
        // replacing its extras.
        val notifIntentPend = PendingIntent.getActivities(context, 1, arrayOf(notifIntent), PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationView = RemoteViews(context.packageName, R.layout.notification_lock_notif)

        // Distinct package names, at most five (one per icon slot)
        val iconPackages = ArrayList<String>()
        // Keeps first-seen order; for packages A, B, A, C, D, E, F the slots get A, B, C, D, E and
        // F is dropped because the loop stops at five.
        for (item in notificationItemList) {
            if (iconPackages.contains(item.packageName)) continue
            iconPackages.add(item.packageName)
            if (iconPackages.size == 5) break
        }

        val ivList = arrayOf(R.id.ivIcon1, R.id.ivIcon2, R.id.ivIcon3, R.id.ivIcon4, R.id.ivIcon5)
        if (iconPackages.isEmpty()) {
            for (iv in ivList) {
                notificationView.setImageViewResource(iv, R.drawable.transparent)
            }
        } else {
            // iconPackages holds at most five entries, so the index always has a slot in ivList. Slots
            // past iconPackages.size keep the layout's default image.
            for (i in 0..iconPackages.size - 1) {
                setIcon(notificationView, packageManager, ivList[i], iconPackages[i])
            }
        }

        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The channel is created on every build, named by the notif_clear string; re-creating
            // it with the same id keeps one channel.
            val notificationChannel = NotificationChannel(CHANNEL_ID,
                    contentText, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)

            builder = NotificationCompat.Builder(context, CHANNEL_ID)
        } else {
            builder = NotificationCompat.Builder(context, CHANNEL_ID)
        }

        // Ongoing and not auto-cancelled, so the user cannot swipe it away or dismiss it by
        // tapping; only the cancel paths remove it.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContent(notificationView)
                .setContentIntent(notifIntentPend)
                .setAutoCancel(false)
                .setOngoing(true)

        return builder.build()
    }

    private fun cancelNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun setIcon(remoteViews: RemoteViews, packageManager: PackageManager,
                        id: Int, packageName: String) {
        try {
            // Any failure, such as an uninstalled package, leaves the slot transparent instead of
            // failing the whole notification.
            val icon = packageManager.getApplicationIcon(packageName)
            remoteViews.setImageViewBitmap(id, Utils.drawableToBitmap(icon, true))
        } catch (e: Exception) {
            remoteViews.setImageViewResource(id, R.drawable.transparent)
        }
    }

    /**
     * Inner so it can stop the service's foreground state; any command other than "cancel" is
     * ignored.
     */
    inner class NLServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra(KEY) == CANCEL) {
                stopForeground(true)
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(NOTIFICATION_ID)
            }
        }
    }

    companion object {
        private val TAG = NLService::class.java.simpleName
        const val NOTIFICATION_ID = 1
        const val ACTION_SERVICE = "com.security.antivirus.NOTIFICATION_LISTENER_SERVICE"
        const val KEY = "command"
        const val UPDATE = "update"
        const val CANCEL = "cancel"
        const val CHANNEL_ID = "Clear Notification"
        /**
         * Static and shared with other classes; true only between onListenerConnected and the next
         * disconnect or destroy.
         */
        public var listenerConnected: Boolean = false

        /**
         * True only when the toggle is on, notification access is granted and an ignore set
         * exists, matching the checks the listener callbacks make.
         */
        fun canStartService(context: Context, keyStorage: KeyStorage): Boolean {
            return keyStorage.isClearNotifAppsEnable
                    && SystemUtils.isHasAccessToNotification(context)
                    && keyStorage.appsIgnoreClearNotification != null
        }
    }

    /**
     * This field is initialised before onCreate runs, so createListener can add to it even though
     * it is declared last.
     */
    private val compositeDisposable = CompositeDisposable()
}
