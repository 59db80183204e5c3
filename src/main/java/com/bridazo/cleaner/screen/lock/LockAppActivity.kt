/*
 * Drives setup of the app lock from inside a host screen for LockFragment. The fragment asks for
 * pattern creation through LockCreateActivity. If that succeeds while usage access is still
 * needed, a flag defers the warning dialog until the activity is resumed. Each resume checks two
 * things: whether usage access is granted or has no settings screen, and whether a pattern is
 * stored. If both hold, it enables locking, starts LockService and finishes. Choosing enable in
 * the dialog opens the usage access settings with a hint screen on top.
 */
package com.bridazo.cleaner.screen.lock

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.common.PermissionHintActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.service.LockService
import javax.inject.Inject

class LockAppActivity : BaseActivity(), LockFragment.OnFragmentListener, LockWarningDialog.OnDialogListener {

    @Inject
    lateinit var keyStorage: KeyStorage


    private var canShowDialog: Boolean = false
    private var isNeedShowDialog: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {

        (applicationContext as Delegate).component.inject(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_app)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, LockFragment())
                .commit()
    }

    override fun onResume() {
        super.onResume()
        // Once a pattern exists and usage access is available (or not needed), start the lock service and leave
        if (SystemUtils.isStatAccessPermissionSet(this) || !SystemUtils.hasUsageAccessSettings(this)) {
            // An empty keyLock means no pattern has been created yet, so the activity stays open
            // for setup.
            if (!TextUtils.isEmpty(keyStorage.keyLock)) {
                keyStorage.isLockEnabled = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O onward, starting a service from this state must go through
                    // startForegroundService, and the service then has to call startForeground
                    // promptly.
                    startForegroundService(Intent(this, LockService::class.java))
                } else {
                    startService(Intent(this, LockService::class.java))
                }
                finish()
            }
        }
        canShowDialog = true
        // The flag is cleared before showing the dialog, so one successful pattern creation leads
        // to at most one dialog.
        if (isNeedShowDialog) {
            isNeedShowDialog = false
            showLockWarningDialog()
        }
    }

    private fun showLockWarningDialog() {
        LockWarningDialog().show(supportFragmentManager, LockWarningDialog.TAG)
    }

    override fun onOpenWarningScreen() {
       showLockWarningDialog()
    }

    override fun showCreateLockActivity() {
        startActivityForResult(LockCreateActivity.makeIntent(this, LockCreateActivity.CREATE), RC_CREATE_LOCK)
    }

    override fun onPause() {
        super.onPause()
        canShowDialog = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // onActivityResult runs before onResume. Only a flag is set here, and the dialog itself is
        // shown from onResume.
        if (requestCode == RC_CREATE_LOCK && resultCode == Activity.RESULT_OK)
            if (!SystemUtils.isStatAccessPermissionSet(this) && SystemUtils.hasUsageAccessSettings(this))
                isNeedShowDialog = true
    }

    override fun onEnableClick() {
        // The settings screen is started first and the hint activity second, so the hint appears
        // above the settings.
        startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), RC_USAGE_ACCESS_SETTINGS)
        startActivity(PermissionHintActivity.makeIntent(this, PermissionHintActivity.USAGE_ACCESS))
    }

    companion object {
        /**
         * These request codes tell the two results apart. Only RC_CREATE_LOCK is acted on in
         * onActivityResult.
         */
        private var RC_USAGE_ACCESS_SETTINGS = 1
        private var RC_CREATE_LOCK = 2
    }
}
