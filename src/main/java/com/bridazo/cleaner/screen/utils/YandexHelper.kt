/*
 * Sends YandexMetrica events under fixed names. Most methods wrap the argument as one-key JSON
 * with value "1", so reportScreen("Splash Screen") sends {"Splash Screen": "1"}.
 * reportNotification passes its argument through unchanged.
 */
package com.bridazo.cleaner.screen.utils

import com.yandex.metrica.YandexMetrica

object YandexHelper {
    val NATIVE = "Native Ad Opened"
    val INTER = "Interstitial Ad Opened"

    fun reportScreen(screen: String) {
        YandexMetrica.reportEvent("Screen", "{\"$screen\": \"1\"}")
    }

    fun reportAd(ad: String) {
        YandexMetrica.reportEvent("Ad", "{\"$ad\": \"1\"}")
    }

    fun reportNotification(event: String) {
        YandexMetrica.reportEvent("Notification", event)
    }


    fun reportSubscribe(result: String) {
        YandexMetrica.reportEvent("Subscribe", "{\"$result\": \"1\"}")

    }

    fun reportClickAd(event: String) {
        YandexMetrica.reportEvent("Ad_click", "{\"${event}\": \"1\"}")
    }

}
