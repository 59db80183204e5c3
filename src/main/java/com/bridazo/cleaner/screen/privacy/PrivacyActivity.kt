/*
 * Shows the privacy HTML page bundled in the app assets inside a WebView. The back icon acts like
 * the system back button, and the screen is reported on every resume.
 */
package com.bridazo.cleaner.screen.privacy

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

        // Overview mode zooms the page out so that its width fits the WebView.
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/privacy.htm")
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Privacy Screen")
    }
}
