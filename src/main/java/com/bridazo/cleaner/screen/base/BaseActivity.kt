/*
 * On every resume, if ApplicationObserver's shared flag is set and over ten seconds have passed
 * since the last stamp, clears the flag and opens ReopenActivity.
 */
package com.bridazo.cleaner.screen.base

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.bridazo.cleaner.ApplicationObserver
import com.bridazo.cleaner.screen.reopen.ReopenActivity

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by all subclasses; BlankActivity also writes it, so its launches hold this screen
         * back for ten seconds.
         */
        var lastReopenLaunchTime: Long = 0
    }

    override fun onResume() {
        super.onResume()

        if (ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL) {
            val time = System.currentTimeMillis()
            if (time - lastReopenLaunchTime > 10 * 1000) {
                lastReopenLaunchTime = System.currentTimeMillis()
                ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
                showReopenActivity()
            }
        }
    }

    open fun showReopenActivity() {
        startActivity(Intent(this@BaseActivity, ReopenActivity::class.java))
    }
}
