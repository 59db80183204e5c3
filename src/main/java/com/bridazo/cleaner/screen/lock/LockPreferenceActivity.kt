/*
 * Shows the lock settings screen: a preference fragment loaded from R.xml.lock_preference inside
 * activity_lock_settings, with a back icon. Clicking "pref_reset_pass" opens LockCreateActivity in
 * RESET mode. Changing "lock_after_close_app" broadcasts "PREF_CHANGE", the same action
 * LockFragment sends. The fragment reaches these actions by casting its activity, so it works only
 * inside LockPreferenceActivity.
 */
package com.bridazo.cleaner.screen.lock

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

class LockPreferenceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_settings)

        findViewById<View>(R.id.ivBack).setOnClickListener { onBackPressed() }

        // Runs on every onCreate, so after a recreation the restored fragment in the container is
        // replaced by a new one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, MyPreferenceFragment())
            .commit()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("LockPreference Screen")
    }

    fun resetPass() {
        startActivity(LockCreateActivity.makeIntent(this, LockCreateActivity.RESET))
    }

    fun sendUpdatePref() {
        sendBroadcast(Intent("PREF_CHANGE"))
    }

    class MyPreferenceFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.lock_preference)

            // Both keys must exist in lock_preference, or !! throws while the screen is being
            // built.
            val resetPassPref = findPreference<Preference>("pref_reset_pass")!!
            val updatePref = findPreference<Preference>("lock_after_close_app")!!

            resetPassPref.setOnPreferenceClickListener {
                (activity as LockPreferenceActivity).resetPass()
                // Returning true marks the click as handled.
                return@setOnPreferenceClickListener true
            }

            updatePref.setOnPreferenceChangeListener { _, _ ->
                (activity as LockPreferenceActivity).sendUpdatePref()
                // The change listener runs before the new value is stored; returning true lets it
                // be stored.
                return@setOnPreferenceChangeListener true
            }
        }

    }
}
