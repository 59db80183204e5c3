/*
 * Shows the antivirus result screen: the number of scanned apps passed in by makeIntent, the
 * current clipboard text, and an offer to set up the app lock. Clicks route through onClick. The
 * clean button clears the clipboard and opens LockAppActivity for a result, and onActivityResult
 * then moves on to the finish screen. onResume hides the lock offer once the lock is enabled, and
 * skips straight to the finish screen when the clipboard is also empty.
 */
package com.bridazo.cleaner.screen.antivirus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.lock.LockAppActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.screen.utils.YandexHelper

import kotlinx.android.synthetic.main.activity_antivirus_clean.*

import javax.inject.Inject

class AntivirusCleanActivity : BaseActivity(), View.OnClickListener {

    @Inject
    lateinit var keyStorage: KeyStorage

    lateinit var clipboard: ClipboardManager

    companion object {
        private const val EXTRA_COUNT_APP = "count_app"
        private const val RC_LOCK = 1

        /**
         * Builds the only intent shape onCreate reads; countApp comes back through getInt and is
         * shown in tvDescVirus.
         */
        fun makeIntent(activity: AppCompatActivity, countApp: Int): Intent {
            val intent = Intent(activity, AntivirusCleanActivity::class.java)
            intent.putExtra(EXTRA_COUNT_APP, countApp)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_antivirus_clean)

        // Throws if the intent carries no extras at all; an extras bundle without the key yields
        // 0.
        val countApp = intent.extras!!.getInt(EXTRA_COUNT_APP)
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // Text of the first clipboard item, or empty when there is none
        val text =
            if (clipboard.hasPrimaryClip()) if (clipboard.primaryClip!!.getItemAt(0) != null) if (clipboard.primaryClip!!.getItemAt(0).text != null) clipboard.primaryClip!!.getItemAt(0).text.toString() else "" else "" else ""

        // An empty clipboard hides the whole clipboard card, so the clClipboard and
        // tvCleanClipboard handlers cannot be reached.
        if (text.isEmpty()) {
            clClipboard.visibility = View.GONE
        } else {
            tvClipboard.text = text
        }

        // The scanned app count fills the placeholder in the antivirus_apps_scan string resource.
        tvDescVirus.text = String.format(getString(R.string.antivirus_apps_scan), countApp)
        ivBack.setOnClickListener(this)
        clClipboard.setOnClickListener(this)
        tvCleanClipboard.setOnClickListener(this)
        clLock.setOnClickListener(this)
        btnClean.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnClean -> {
                // Replaces the clipboard with an empty plain-text clip, which isClipboardEmpty
                // then reports as empty.
                val clipData = ClipData.newPlainText("", "")
                clipboard.setPrimaryClip(clipData)
                // The lock screen opens 200 ms later with RC_LOCK, so returning from it lands in
                // onActivityResult.
                Handler().postDelayed({
                    startActivityForResult(Intent(this, LockAppActivity::class.java),
                        RC_LOCK)
                }, 200)
            }
            R.id.clLock -> {
                startActivity(Intent(this, LockAppActivity::class.java))
            }
            R.id.tvCleanClipboard -> {
                val clipData = ClipData.newPlainText("", "")
                clipboard.setPrimaryClip(clipData)
                clClipboard.visibility = View.GONE
            }
            // Tapping the card only reveals the clipboard text; it does not clear the clipboard.
            R.id.clClipboard -> {
                tvClipboard.visibility = View.VISIBLE
            }
            R.id.ivBack -> {
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result code from the lock screen, including a cancel, leads to the finish screen and
        // closes this activity.
        if (requestCode == RC_LOCK) {
            startActivity(FinishActivity.makeIntent(this,
                getString(R.string.finish_antivirus_desc),
                FinishActivity.ANTIVIRUS))
            finish()
        }
    }

    /**
     * Returns true only when all three checks pass: usage-stats access is granted or no usage
     * access settings screen exists, a lock key is stored, and the lock flag is on.
     */
    private fun isLockEnabled(): Boolean {
        if (!SystemUtils.isStatAccessPermissionSet(this) &&
            SystemUtils.hasUsageAccessSettings(this)) return false
        if (TextUtils.isEmpty(keyStorage.keyLock)) return false
        if (!keyStorage.isLockEnabled) return false
        return true
    }

    private fun isClipboardEmpty(): Boolean {
        // Negates a has-text check, so no clip, no first item, null text or text "" all give true,
        // while a clip holding "abc" gives false.
        return !(if (clipboard.hasPrimaryClip()) if (clipboard.primaryClip!!
                .getItemAt(0) != null
        ) if (clipboard.primaryClip!!.getItemAt(0).text != null) clipboard.primaryClip!!.getItemAt(
            0).text.toString().isNotEmpty() else false else false else false)
    }

    override fun onResume() {
        super.onResume()
        // Once the lock is enabled the lock offer is hidden, leaving only the clipboard to clean.
        if (isLockEnabled()) clLock.visibility = View.GONE
        // Nothing left to clean: go straight to the finish screen
        if (isLockEnabled() && isClipboardEmpty()) {
            startActivity(FinishActivity.makeIntent(this,
                getString(R.string.finish_antivirus_desc),
                FinishActivity.ANTIVIRUS))
            finish()
        }
        YandexHelper.reportScreen("AntivirusClean Screen")
    }
}
