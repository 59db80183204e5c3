/*
 * Reads and writes named integer counters in the default shared preferences. Each key is
 * KEY_NUMBER_NOTIF_OPT with text appended directly, so text "x" gives "number_notif_optimizerx". A
 * counter that was never set reads as 0.
 */
package com.bridazo.cleaner.screen.utils

import android.content.Context
import android.preference.PreferenceManager

object PreferenceUtils {
    fun numberNotifOptimizer(context: Context , text : String): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getInt(KEY_NUMBER_NOTIF_OPT + text, 0)
    }

    fun setNumberNotifOptimizer(context: Context, number: Int , text: String) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_NUMBER_NOTIF_OPT + text, number)
                .apply()
    }

    const val KEY_NUMBER_NOTIF_OPT = "number_notif_optimizer"

}
