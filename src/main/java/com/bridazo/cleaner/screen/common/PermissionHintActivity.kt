/*
 * Plays a looping instructional video from raw resources, showing either the usage-access step or
 * the notification-access step, depending on the type extra. Playback starts in onResume and stops
 * in onStop. A tap anywhere closes the screen and stores the tap time in BaseActivity's shared
 * static field.
 */
package com.bridazo.cleaner.screen.common

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.base.BaseActivity
import kotlinx.android.synthetic.main.activity_permission_hint.*

class PermissionHintActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission_hint)

        // A missing extra means USAGE_ACCESS; any other value, including NOTIFICATION_ACCESS,
        // plays the notification video.
        val type = intent.getIntExtra(EXTRA_TYPE, PermissionHintActivity.Companion.USAGE_ACCESS)

        val uri = if (type == PermissionHintActivity.Companion.USAGE_ACCESS) {

            // The android.resource scheme addresses a raw resource by name inside this package.
            Uri.parse("android.resource://$packageName/raw/usage_access")

        } else {

            Uri.parse("android.resource://$packageName/raw/notification_access")

        }

        videoView.setVideoURI(uri)

        // Looping is done by hand: each time playback completes, it seeks to the start and plays
        // again.
        videoView.setOnCompletionListener {

            videoView.seekTo(0)

            videoView.start()

        }

        root.setOnClickListener {

            finish()

            BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()

        }

    }

    override fun onPause() {
        super.onPause()

        // From API 24 on, pause is skipped, so the video keeps playing after onPause until onStop
        // stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            videoView.pause()

        }

    }

    override fun onStop() {
        super.onStop()

        videoView.stopPlayback()

    }

    override fun onResume() {
        super.onResume()

        // Puts the video's surface above the activity window so that it is not hidden behind it.
        videoView.setZOrderOnTop(true)

        videoView.start()

    }

    companion object {

        /**
         * Pass one of these two values as the type to makeIntent.
         */
        const val USAGE_ACCESS = 1

        const val NOTIFICATION_ACCESS = 2

        private const val EXTRA_TYPE = "type"

        fun makeIntent(appCompatActivity: AppCompatActivity, type: Int): Intent {

            val intent = Intent(appCompatActivity, PermissionHintActivity::class.java)

            intent.putExtra(EXTRA_TYPE, type)

            return intent

        }

        val TAG: String = PermissionHintActivity::class.java.simpleName

    }

}
