/*
 * Logs an ad click to the Facebook app-events logger as a viewed-content event, with the event
 * string as content, currency USD and a fixed value of 0.001.
 */
package com.bridazo.cleaner.screen.utils

import android.content.Context
import android.os.Bundle

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

object FacebookHelper {

    fun reportClickAd(context: Context, event: String) {
        val logger = AppEventsLogger.newLogger(context)
        val bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, event)
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD")
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, 0.001, bundle)
    }
}
