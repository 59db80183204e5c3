/*
 * Shows the exit layout full screen, finishes itself 2000 ms after creation through a main-thread
 * Handler, and reports a screen view to YandexHelper on every resume.
 */
package com.bridazo.cleaner.screen.exit

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)

        Handler().postDelayed({ finish() }, 2000)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("ExitApp FullScreen")
    }

}
