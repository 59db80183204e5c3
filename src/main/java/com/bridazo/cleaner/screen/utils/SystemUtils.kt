/*
 * Queries device state: a system file read as an integer, the usage-stats app-op, whether a
 * usage-access settings screen exists, and whether this app is an enabled notification listener.
 */
package com.bridazo.cleaner.screen.utils

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import java.io.IOException
import java.io.InputStream
import java.util.Scanner

object SystemUtils {

    @Throws(Exception::class)
    fun readSystemFileAsInt(pSystemFile: String): Int {
        try {
            // Reads the file by running cat in a separate process. Any failure, whether a missing
            // file, empty output or non-numeric text, returns 0, so callers cannot tell a real 0
            // from an error.
            val process = ProcessBuilder("/system/bin/cat", pSystemFile).start()
            val value = readFully(process.inputStream)
            process.destroy()
            return Integer.parseInt(value)
        } catch (e: Exception) {
            return 0
        }

    }

    @Throws(IOException::class)
    internal fun readFully(pInputStream: InputStream): String {
        val sb = StringBuilder()
        val scanner = Scanner(pInputStream)
        // Lines are joined with no separator, so output "12" then "34" becomes "1234".
        while (scanner.hasNextLine()) {
            sb.append(scanner.nextLine())
        }
        return sb.toString()
    }

    fun isStatAccessPermissionSet(context: Context): Boolean {
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName)
            // True only for MODE_ALLOWED. MODE_DEFAULT, ignored or errored modes all give false.
            return appOpsManager.checkOpNoThrow("android:get_usage_stats",
                    applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    fun hasUsageAccessSettings(context: Context): Boolean {
        // Always false before Lollipop. Otherwise true when at least one activity can handle the
        // usage-access settings intent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.packageManager.queryIntentActivities(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                    PackageManager.MATCH_DEFAULT_ONLY).size > 0
        } else false
    }


    fun isHasAccessToNotification(context: Context): Boolean {
        val setting = Settings.Secure.getString(context.contentResolver,
                "enabled_notification_listeners")

        // A plain substring match of the package name against the setting's component list. A null
        // setting means no listeners are enabled, which gives false.
        return setting != null && setting.contains(context.applicationContext.packageName)
    }
}
