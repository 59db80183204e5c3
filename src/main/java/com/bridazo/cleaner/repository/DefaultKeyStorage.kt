/*
 * Persists app settings and counters across launches in two stores. Subscription state lives in
 * Hawk, where a subscribed flag, a per-video premium grant time and the last subscription update
 * time combine into the effective premium status. Lock, notification, dialog, popup and counter
 * values go to the default SharedPreferences. Each setter writes at once with apply(), and each
 * getter falls back to a fixed default when the key is absent.
 */
package com.bridazo.cleaner.repository

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.orhanobut.hawk.Hawk

class DefaultKeyStorage(val context: Context) : KeyStorage {

    /**
     * Backs every property below except the three Hawk-based premium values.
     */
    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override var isSubscribe: Boolean
        get() {
            // A stored subscription wins outright. Otherwise premium holds only within 24 hours
            // (86,400,000 ms) of the last per-video grant: a grant at time T is still active at T
            // + 23 h but not at T + 25 h. With no grant stored the time is 0, so the difference is
            // huge and the result is false.
            val isSubscribe = Hawk.get(KeyStorage.KEY_IS_SUBSCRIBE, false)
            return if (isSubscribe) true
            else {
                val currentTime = System.currentTimeMillis()
                val lastTimeGetPremium = timeGetPremiumPerVideo
                val is24Hour = currentTime - lastTimeGetPremium < (24 * 60 * 60 * 1000).toLong()
                is24Hour
            }
        }
        set(value) {
            // Stamps the update time before the flag, so isNeedUpdateSubscribe measures from the
            // latest write whatever the value.
            Hawk.put(KeyStorage.KEY_PREMIUM_UPDATE, System.currentTimeMillis())
            Hawk.put(KeyStorage.KEY_IS_SUBSCRIBE, value)
        }

    override var timeGetPremiumPerVideo: Long
        get() {
            val timeGetPremiumPerVideo = Hawk.get(KeyStorage.KEY_TIME_GET_PREMIUM_PER_VIDEO, 0.toLong())
            return timeGetPremiumPerVideo
        }
        set(value) {
            Hawk.put(KeyStorage.KEY_TIME_GET_PREMIUM_PER_VIDEO, value)
        }

    /**
     * True when more than 24 hours have passed since isSubscribe was last set, or when the clock
     * now reads earlier than that stamp, as after a clock change. If the stamp was never written,
     * the default of 1 ms makes the first check true.
     */
    override fun isNeedUpdateSubscribe(): Boolean {
        return (System.currentTimeMillis() - Hawk.get(KeyStorage.KEY_PREMIUM_UPDATE, 1.toLong()) > (24 * 60 * 60 * 1000).toLong()
                || System.currentTimeMillis() < Hawk.get<Long>(KeyStorage.KEY_PREMIUM_UPDATE, 1.toLong()))
    }

    override var keyLock: String
        get() = sp.getString(KeyStorage.KEY_LOCK, "")!!
        set(value) {
            sp.edit().putString(KeyStorage.KEY_LOCK, value).apply()
        }

    override var appsLocked: Set<String>?
        get() = sp.getStringSet(KeyStorage.KEY_LOCK_APPS, null)
        set(value) {sp.edit().putStringSet(KeyStorage.KEY_LOCK_APPS, value).apply()}

    override var appsIgnoreClearNotification: Set<String>?
        get() = sp.getStringSet(KeyStorage.KEY_APPS_IGNORE_CLEAR_NOTIFICATION, null)
        set(value) {sp.edit().putStringSet(KeyStorage.KEY_APPS_IGNORE_CLEAR_NOTIFICATION, value).apply()}

    override var isLockEnabled: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_LOCK_ENABLED, false)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_LOCK_ENABLED, value).apply()
        }

    override var lockAfterCloseApp: Boolean
        get() {
            // Stored as the string "1" for true and "2" for false. An absent key reads as true,
            // and any other stored string reads as false.
            return sp.getString(KeyStorage.KEY_LOCK_AFTER_CLOSE_APP, "1") == "1"
        }
        set(value) {
            val s = if (value) "1" else "2"
            sp.edit().putString(KeyStorage.KEY_LOCK_AFTER_CLOSE_APP, s).apply()
        }

    override var isClearNotifAppsEnable: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_CLEAR_NOTIF_ENABLED, false)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_CLEAR_NOTIF_ENABLED, value).apply()
        }

    override var timeLastAntivirusScan: Long
        get() = sp.getLong(KeyStorage.KEY_TIME_LAST_ANTIVIRUS_SCAN, 0)
        set(value) {
            sp.edit().putLong(KeyStorage.KEY_TIME_LAST_ANTIVIRUS_SCAN, value).apply()
        }

    override var isDialogLockAppShown: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_DIALOG_LOCK_APP_SHOWN, false)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_DIALOG_LOCK_APP_SHOWN, value).apply()
        }

    override var isDialogLockNotifShown: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_DIALOG_LOCK_NOTIF_SHOWN, false)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_DIALOG_LOCK_NOTIF_SHOWN, value).apply()
        }

    override var countLaunch: Int
        get() = sp.getInt(KeyStorage.KEY_COUNT_LAUNCH, 0)
        set(value) {
            sp.edit().putInt(KeyStorage.KEY_COUNT_LAUNCH, value).apply()
        }

    override var countScan: Int
        get() = sp.getInt(KeyStorage.KEY_COUNT_SCAN, 0)
        set(value) {
            sp.edit().putInt(KeyStorage.KEY_COUNT_SCAN, value).apply()
        }

    override var isPopupEnabled: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_POPUP_ENABLED, true)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_POPUP_ENABLED, value).apply()
        }

    override var isInstallDialogEnabled: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_INSTALL_DIALOG_ENABLED, true)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_INSTALL_DIALOG_ENABLED, value).apply()
        }

    override var isUninstallDialogEnabled: Boolean
        get() = sp.getBoolean(KeyStorage.KEY_UNINSTALL_DIALOG_ENABLED, true)
        set(value) {
            sp.edit().putBoolean(KeyStorage.KEY_UNINSTALL_DIALOG_ENABLED, value).apply()
        }

}
