/*
 * Hands an ApplicationInfo to Glide as the load model, tied to the view's context, and shows the
 * result in the given ImageView.
 */
package com.bridazo.cleaner.screen.utils

import android.content.pm.ApplicationInfo
import android.widget.ImageView

import com.bumptech.glide.Glide

object Images {
    fun loadImageFromAppInfo(imageView: ImageView, applicationInfo: ApplicationInfo) {
        Glide.with(imageView.context)
                .load(applicationInfo)
                .into(imageView)
    }
}
