/*
 * One file entry with its path, size, optional owning app, icon resource and selection flag.
 */
package com.bridazo.cleaner.model

import android.content.pm.ApplicationInfo

class ChildItem(
    val fileName: String,
    val filePath: String,
    var fileSize: Long,
    val applicationInfo: ApplicationInfo?,
    val drawableResId: Int,
    var isChecked: Boolean
)
