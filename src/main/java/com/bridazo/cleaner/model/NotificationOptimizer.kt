/*
 * Describes a fixed set of four optimizer entries, each pairing title and description string
 * resources, two drawable icons, a plain text label and a prebuilt Intent. getLauncherClasses
 * builds them in a set order, Boost, Clean, Cooler, Battery, and makes each Intent with
 * BlankActivity.makeIntent using an index from 0 to 3 that matches the entry's position in the
 * array.
 */
package com.bridazo.cleaner.model

import android.content.Context
import android.content.Intent

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.blank.BlankActivity

class NotificationOptimizer(
    val titleRes: Int,
    val descRes: Int,
    val icon: Int,
    val notifIcon: Int,
    val desc: String,
    val intent: Intent
) {
    companion object {
        /**
         * Builds new objects and Intents on every call, so callers must not rely on getting the
         * same instances back; the Context is used only to make the Intents.
         */
        fun getLauncherClasses(context: Context): Array<NotificationOptimizer> {
            return arrayOf(
                NotificationOptimizer(
                    R.string.optimizer_notf_boost,
                    R.string.optimizer_notf_boost_desc,
                    R.drawable.rocket_pink,
                    R.drawable.rocket_gray,
                    "Boost",
                    BlankActivity.makeIntent(context, 0)
                ),
                NotificationOptimizer(
                    R.string.optimizer_notf_clean,
                    R.string.optimizer_notf_clean_desc,
                    R.drawable.clean_pink,
                    R.drawable.cleaner_gray,
                    "Clean",
                    BlankActivity.makeIntent(context, 1)
                ),
                NotificationOptimizer(
                    R.string.optimizer_notf_cpu,
                    R.string.optimizer_notf_cpu_desc,
                    R.drawable.cpu_pink,
                    R.drawable.thermometer_gray,
                    "Cooler",
                    BlankActivity.makeIntent(context, 2)
                ),
                NotificationOptimizer(
                    R.string.optimizer_notf_battery,
                    R.string.optimizer_notf_battery_desc,
                    R.drawable.battery_pink,
                    R.drawable.battery_gray,
                    "Battery",
                    BlankActivity.makeIntent(context, 3)
                )
            )
        }
    }
}
