/*
 * Settings screen for the popup notification options. It reuses the lock settings layout with its
 * own title and fills its container with a preference fragment built from popup_preference. Any
 * toggle of the popup switch reschedules the repeating notification alarm and enables the boot
 * receiver, and turning the switch off then cancels that alarm. The uninstall dialog switch only
 * gets a layout tweak here.
 */
package com.bridazo.cleaner.screen.settings

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.bridazo.cleaner.R
import com.bridazo.cleaner.alarm.NotificationHelper
import com.bridazo.cleaner.screen.utils.YandexHelper

class PopupPreferenceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_settings)

        findViewById<TextView>(R.id.tvTitle).setText(R.string.settings_popup)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        supportFragmentManager.beginTransaction().replace(R.id.container, MyPreferenceFragment()).commit()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("PopupPreference Screen")
    }

    class MyPreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.popup_preference)

            // Both keys must exist in popup_preference, or the non-null assertion throws while the
            // preferences are created.
            val switchPopupEnabled = findPreference<SwitchPreferenceCompat>("pref_popup_enabled")!!
            val switchUninstallDialogEnabled = findPreference<SwitchPreferenceCompat>("pref_uninstall_dialog_enabled")!!

            switchPopupEnabled.isIconSpaceReserved = false
            switchUninstallDialogEnabled.isIconSpaceReserved = false

            switchPopupEnabled.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                NotificationHelper.scheduleRepeatingElapsedNotification(activity!!.applicationContext)
                NotificationHelper.enableBootReceiver(activity!!.applicationContext)
                // Only a value other than true takes the else branch, so switching off cancels the
                // alarm scheduled just above.
                if (newValue!!.equals(true))
                else
                    NotificationHelper.cancelAlarmElapsed()
                // Returning true lets the switch save the new value.
                return@OnPreferenceChangeListener true
            }
        }
    }
}
