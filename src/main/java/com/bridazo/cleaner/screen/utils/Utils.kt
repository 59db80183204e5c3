/*
 * Stateless helpers for connectivity, random ranges, dp conversion, screen width,
 * drawable-to-bitmap conversion, date text and relative "time ago" text.
 */
package com.bridazo.cleaner.screen.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager

import com.bridazo.cleaner.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

object Utils {

    /**
     * Millisecond units; DAY_MILLIS is 86,400,000, which still fits in an Int.
     */
    private var SECOND_MILLIS = 1000
    private var MINUTE_MILLIS = 60 * SECOND_MILLIS
    private var HOUR_MILLIS = 60 * MINUTE_MILLIS
    private var DAY_MILLIS = 24 * HOUR_MILLIS

    /**
     * True only when the active network is connected and is Wi-Fi or mobile. Any other connected
     * type gives false.
     */
    fun checkConnect(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager?.activeNetworkInfo
        val isNetwork = networkInfo != null && networkInfo.isConnected

        if (isNetwork){
            if (networkInfo!!.type == ConnectivityManager.TYPE_WIFI){
                return true
            }
        }

        if (isNetwork){
            if (networkInfo!!.type == ConnectivityManager.TYPE_MOBILE){
                return true
            }
        }

        return false
    }


    fun randomBetween(from : Int, to : Int) : Int{
        // from is inclusive and to is exclusive: (3, 7) yields 3 to 6. nextInt throws
        // IllegalArgumentException when to is not greater than from.
        return Random().nextInt(to - from) + from
    }


    /**
     * For example, 16 dp at density 2.0 gives 32 px; toInt truncates any fraction.
     */
    fun convertDpToPixels(dp: Float, context: Context): Int {
        val resources = context.resources
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.displayMetrics
        ).toInt()
    }


    fun getScreenWidthInDPs(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        defaultDisplay.getMetrics(displayMetrics)
        // For example, 1080 px at density 2.625 gives 411.4, which rounds to 411 dp.
        return Math.round(displayMetrics.widthPixels / displayMetrics.density)
    }

    /**
     * Reuses the existing bitmap unless forceCreate is set. Returns null when the drawable reports
     * no intrinsic size.
     */
    fun drawableToBitmap(drawable: Drawable, forceCreate: Boolean): Bitmap? {
        if (!forceCreate && drawable is BitmapDrawable) {
            return drawable.bitmap
        } else if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // The drawable is drawn at its full intrinsic size onto a new ARGB_8888 bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }


    fun formatDate(timestamp : Long): String {
        // Uses the default locale and time zone, and the output has no year.
        val formatter = SimpleDateFormat("dd MMMM HH:mm")
        return formatter.format(Date(timestamp))
    }


    fun getTimeAgo(t: Long, ctx: Context): String? {
        var time = t
        // Values below 10^12 are treated as seconds, so 1,600,000,000 becomes 1,600,000,000,000
        // ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS
        }

        val now = System.currentTimeMillis()
        // Future or non-positive times return null, so callers must handle null.
        if (time > now || time <= 0) {
            return null
        }

        val diff = now - time
        return when {
            diff < MINUTE_MILLIS -> ctx.getString(R.string.time_just)
            diff < 2 * MINUTE_MILLIS -> ctx.getString(R.string.time_minute)
            // Integer division truncates: a 5.5-minute difference shows as 5.
            diff < 60 * MINUTE_MILLIS -> "${diff / MINUTE_MILLIS}  ${ctx.getString(R.string.time_minutes)}"
            // Differences from 60 up to 119 minutes all use the single-hour string.
            diff < 120 * MINUTE_MILLIS -> ctx.getString(R.string.time_hour)
            // Covers 2 to 23 hours; the else branch below truncates whole days, so 50 hours shows
            // 2.
            diff < 24 * HOUR_MILLIS -> "${diff / HOUR_MILLIS} ${ctx.getString(R.string.time_hours)}"
            else -> "${diff / DAY_MILLIS}  ${ctx.getString(R.string.time_days)}"
        }
    }

}
