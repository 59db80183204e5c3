package com.bridazo.cleaner.alarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

/**
 * Schedules the popup reminder: a repeating elapsed-realtime alarm that broadcasts ACTION_NOTIFY
 * to AlarmBootReceiver.
 */
object NotificationHelper {

    const val ACTION_NOTIFY = "com.bridazo.cleaner.alarm.ACTION_NOTIFY"
    private const val ALARM_REQUEST_CODE = 100
    /**
     * Twelve hours, used both as the first delay and as the repeat. The alarm is inexact, so the
     * system may shift each delivery.
     */
    private val INTERVAL = AlarmManager.INTERVAL_HALF_DAY

    // The application context of the last schedule call, which cancelAlarmElapsed needs to rebuild
    // the same PendingIntent.
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * Scheduling again replaces the alarm, because the PendingIntent is the same.
     */
    fun scheduleRepeatingElapsedNotification(context: Context) {
        // Kept so that cancelAlarmElapsed can run without being handed a Context.
        appContext = context.applicationContext
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed realtime is unaffected by wall-clock changes. Alarms do not survive a reboot,
        // which is why the boot receiver schedules again.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL,
                alarmIntent(context)
        )
    }

    /**
     * The manifest declares AlarmBootReceiver disabled, so it only hears BOOT_COMPLETED once popups
     * have been scheduled.
     */
    fun enableBootReceiver(context: Context) {
        context.packageManager.setComponentEnabledSetting(
                ComponentName(context, AlarmBootReceiver::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Does nothing before a schedule call in this process, since there is no context to rebuild
     * the PendingIntent with.
     */
    fun cancelAlarmElapsed() {
        val context = appContext ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent(context))
    }

    private fun alarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmBootReceiver::class.java)
        // AlarmBootReceiver acts only on this action. The action is also part of the match that
        // lets cancel find this PendingIntent.
        intent.action = ACTION_NOTIFY
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        // Same request code, component and action every time, so schedule and cancel address one
        // alarm. UPDATE_CURRENT keeps the existing PendingIntent.
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags)
    }
}
