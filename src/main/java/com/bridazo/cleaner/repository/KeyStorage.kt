/*
 * Defines the contract for persisted settings and the key names they are stored under; the
 * implementation maps each property to one of these keys.
 */
package com.bridazo.cleaner.repository

interface KeyStorage {
    /**
     * Effective premium status, which can be true from a stored subscription or from a recent
     * per-video grant, not only from what was last set.
     */
    var isSubscribe: Boolean
    var timeGetPremiumPerVideo: Long
    fun isNeedUpdateSubscribe(): Boolean
    var keyLock: String
    var appsLocked: Set<String>?
    var appsIgnoreClearNotification: Set<String>?
    var isLockEnabled: Boolean
    var lockAfterCloseApp: Boolean
    var isClearNotifAppsEnable: Boolean
    var timeLastAntivirusScan: Long
    var isDialogLockAppShown: Boolean
    var isDialogLockNotifShown: Boolean
    var countLaunch: Int
    var countScan: Int

    var isPopupEnabled: Boolean
    var isInstallDialogEnabled: Boolean
    var isUninstallDialogEnabled: Boolean

    /**
     * These strings are the stored identifiers. Renaming one makes existing installs lose the
     * stored value and read its default instead.
     */
    companion object {
        const val KEY_IS_SUBSCRIBE = "is_subscribe"
        /**
         * Holds the time isSubscribe was last set, which isNeedUpdateSubscribe compares against.
         */
        const val KEY_PREMIUM_UPDATE = "premium_update"
        const val KEY_TIME_GET_PREMIUM_PER_VIDEO = "time_get_premium_per_video"
        const val KEY_LOCK = "key_lock"
        const val KEY_LOCK_APPS = "lock_apps"
        const val KEY_APPS_IGNORE_CLEAR_NOTIFICATION = "apps_ignore_clear_notification"
        const val KEY_LOCK_ENABLED = "lock_enabled"
        const val KEY_LOCK_AFTER_CLOSE_APP = "lock_after_close_app"
        const val KEY_CLEAR_NOTIF_ENABLED = "clear_notif_enabled"
        const val KEY_LAST_ANTIVIRUS_SCAN = "last_antivirus_scan"
        const val KEY_TIME_LAST_ANTIVIRUS_SCAN = "time_last_antivirus_scan"
        const val KEY_DIALOG_LOCK_APP_SHOWN = "dialog_lock_app_shown"
        const val KEY_DIALOG_LOCK_NOTIF_SHOWN = "dialog_lock_notif_shown"

        const val KEY_COUNT_LAUNCH = "count_launch"
        const val KEY_COUNT_SCAN = "count_scan"

        const val KEY_POPUP_ENABLED = "pref_popup_enabled"
        const val KEY_INSTALL_DIALOG_ENABLED = "pref_install_dialog_enabled"
        const val KEY_UNINSTALL_DIALOG_ENABLED = "pref_uninstall_dialog_enabled"
    }
}
