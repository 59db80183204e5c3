/*
 * Holds an installed app's display name, package info and selection flag.
 */
package com.bridazo.cleaner.model

import android.content.pm.ApplicationInfo

class App(
    val name: String,
    val applicationInfo: ApplicationInfo,
    var isChecked: Boolean
)
