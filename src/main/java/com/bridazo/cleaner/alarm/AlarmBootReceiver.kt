package com.bridazo.cleaner.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.model.NotificationOptimizer
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.utils.PreferenceUtils
import com.bridazo.cleaner.screen.utils.Utils

import javax.inject.Inject

/**
 * Re-arms the popup alarm after boot and posts a reminder when it fires; both only while popups
 * are enabled.
 */
class AlarmBootReceiver : BroadcastReceiver() {

    @Inject
    lateinit var keyStorage: KeyStorage

    companion object {
        private const val CHANNEL_ID = "Reminders"
        private const val NOTIFICATION_ID = 9
    }

    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as Delegate).component.inject(this)
        // With popups off, neither action does anything, so a boot does not re-arm the alarm.
        if (!keyStorage.isPopupEnabled) return
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> NotificationHelper.scheduleRepeatingElapsedNotification(context)
            NotificationHelper.ACTION_NOTIFY -> showReminder(context)
        }
    }

    /**
     * The entry shown least often so far comes next, ties going to the earlier one, so Boost,
     * Clean, Cooler and Battery take turns; each count is kept under the entry's plain label.
     */
    private fun showReminder(context: Context) {
        val entries = NotificationOptimizer.getLauncherClasses(context)
        // Null only when the list is empty. Then nothing is counted or posted.
        val index = entries.indices.minByOrNull { PreferenceUtils.numberNotifOptimizer(context, entries[it].desc) } ?: return
        val entry = entries[index]
        // The count rises before the notification is built, so the next alarm moves on to another
        // entry.
        PreferenceUtils.setNumberNotifOptimizer(context, PreferenceUtils.numberNotifOptimizer(context, entry.desc) + 1, entry.desc)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it as it is, so this can run on every
            // reminder.
            notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
        }

        val contentIntent = entry.intent
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK makes the
        // entry's screen the only one in its task.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists from M onward. From S on, every PendingIntent must state its
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        // One request code per entry keeps the four intents apart.
        val pendingIntent = PendingIntent.getActivity(context, index, contentIntent, flags)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(entry.notifIcon)
                .setContentTitle(context.getString(entry.titleRes))
                .setContentText(context.getString(entry.descRes))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
        ContextCompat.getDrawable(context, entry.icon)?.let { builder.setLargeIcon(Utils.drawableToBitmap(it, true)) }
        // A fixed id, so each reminder replaces the previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}
