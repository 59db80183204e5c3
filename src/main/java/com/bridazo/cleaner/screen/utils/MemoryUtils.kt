package com.bridazo.cleaner.screen.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs

import java.util.Locale

/**
 * RAM and internal storage figures in bytes, and their display form. Static for the Java callers.
 */
object MemoryUtils {

    @JvmStatic
    fun getTotalRamMemorySize(context: Context): Long {
        return getMemoryInfo(context).totalMem
    }

    /**
     * Memory the system considers available, not only the strictly unused part.
     */
    @JvmStatic
    fun getFreeRamMemorySize(context: Context): Long {
        return getMemoryInfo(context).availMem
    }

    /**
     * Size of the internal data partition.
     */
    @JvmStatic
    fun getTotalInternalMemorySize(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        // The Long getters keep the block count times block size from overflowing an int on large
        // partitions.
        return stat.blockCountLong * stat.blockSizeLong
    }

    @JvmStatic
    fun getAvailableInternalMemorySize(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /**
     * One decimal, a space and the unit, e.g. "12.3 MB". With si (powers of 1000) the unit is
     * always two letters, which CleanActivity relies on when it splits at length - 3: amounts
     * below 1 kB are shown as a fraction of a kB ("0.5 kB") rather than in bytes. Without si the
     * units are KiB, MiB and so on. Expects a non-negative amount.
     */
    @JvmStatic
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) {
            // Amounts below one unit stay in the smallest unit as a fraction: 500 with si gives
            // "0.5 kB", and 512 without gives "0.5 KiB".
            return String.format(Locale.US, "%.1f %s", bytes / unit.toDouble(), if (si) "kB" else "KiB")
        }
        // exp is the power of unit at or below bytes: 1500 with si gives exp 1, hence "1.5 kB",
        // and 3,000,000 gives exp 2, hence "3.0 MB".
        val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        // The prefixes end at E, and a Long stays below 2^63, under 9.3 EB, so the index stays
        // within the string.
        val letter = (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString()
        val prefix = if (si) letter else letter + "i"
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), prefix)
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }
}
