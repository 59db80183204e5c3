/*
 * Hosts eight tool pages in a ViewPager with a scrolling tab strip, starts background services
 * when created, and handles the callbacks of its fragments and dialogs. onCreate injects
 * keyStorage first, starts LockService under conditions and MainService unconditionally, then
 * builds the tabs and opens the page named by the intent extra. Dialogs that need a resumed
 * activity go through pendingDialog and canShowDialog, which onResume and onPause switch. Results
 * from system settings screens and the storage permission request come back through
 * onActivityResult and onRequestPermissionsResult, which either set a pending dialog or open
 * CleanActivity. The back key opens an exit dialog, and for non-subscribers it loads an
 * interstitial whose closing leads to ExitActivity.
 */
package com.bridazo.cleaner.screen

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.applovin.sdk.AppLovinSdk
import com.google.android.material.tabs.TabLayout
import com.bridazo.cleaner.AdHelper
import com.bridazo.cleaner.ApplicationObserver
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.alarm.NotificationHelper
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.antivirus.AntivirusActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusDialog
import com.bridazo.cleaner.screen.antivirus.AntivirusFragment
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.battery.BatteryFragment
import com.bridazo.cleaner.screen.boost.BoostFragment
import com.bridazo.cleaner.screen.clean.CleanActivity
import com.bridazo.cleaner.screen.clean.CleanFragment
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationDialog
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationFragment
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationWarningDialog
import com.bridazo.cleaner.screen.common.PermissionHintActivity
import com.bridazo.cleaner.screen.cpu.CpuFragment
import com.bridazo.cleaner.screen.exit.ExitActivity
import com.bridazo.cleaner.screen.exit.ExitAppDialog
import com.bridazo.cleaner.screen.lock.LockCreateActivity
import com.bridazo.cleaner.screen.lock.LockDialog
import com.bridazo.cleaner.screen.lock.LockFragment
import com.bridazo.cleaner.screen.lock.LockWarningDialog
import com.bridazo.cleaner.screen.rate.RateDialog
import com.bridazo.cleaner.screen.settings.SettingsFragment
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.service.LockService
import com.bridazo.cleaner.service.MainService
import com.bridazo.cleaner.service.NLService

import kotlinx.android.synthetic.main.activity_optimizer.*

import javax.inject.Inject

/**
 * Implements the listener interfaces of every hosted fragment and dialog, so those components call
 * back into this activity instead of navigating on their own.
 */
class OptimizerActivity : BaseActivity(),
    BoostFragment.OnFragmentListener,
    CleanFragment.OnFragmentListener,
    CpuFragment.OnFragmentListener,
    BatteryFragment.OnFragmentListener,
    AntivirusFragment.OnFragmentListener,
    LockFragment.OnFragmentListener,
    ClearNotificationFragment.OnFragmentListener,
    SettingsFragment.OnFragmentListener,
    ClearNotificationWarningDialog.OnDialogListener,
    LockWarningDialog.OnDialogListener,
    LockDialog.OnDialogListener,
    ClearNotificationDialog.OnDialogListener,
    AntivirusDialog.OnDialogListener,
    RateDialog.OnDialogListener,
    AdHelper.AdCallback,
    ExitAppDialog.OnDialogListener {

    /**
     * Set by the component injection at the top of onCreate; as a lateinit property, any read
     * before that injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var keyStorage: KeyStorage
    /**
     * Page index read from the intent extra, with BOOST (0) as the default. ViewPager clamps an
     * out-of-range value into 0..7 when it is assigned to currentItem.
     */
    private var currentPage = 0
    /**
     * A quarter of the screen width, so four tabs fit on screen at once; for example, 1080 px
     * gives 270 px per tab. The tab scroll listener also uses it as the scroll threshold for the
     * left arrow.
     */
    private var tabWidth = 0
    /**
     * True only between onResume and onPause; the page listener reads it to decide whether to show
     * the lock dialog now or defer it.
     */
    private var canShowDialog = false
    // Dialog to show once the activity is resumed
    private var pendingDialog = 0

    /**
     * Created only when the back key is pressed and the user is not subscribed. closeAppClick uses
     * its null state to choose between opening ExitActivity directly and waiting for onAdClosed.
     */
    private var adHelper: AdHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_optimizer)
        AppLovinSdk.initializeSdk(this@OptimizerActivity)

        // The empty branch is intended: LockService starts only when usage-stats access is granted
        // or SystemUtils.hasUsageAccessSettings is false, and only when a lock key exists and the lock is
        // enabled.
        if (!SystemUtils.isStatAccessPermissionSet(this) && SystemUtils.hasUsageAccessSettings(this)) {
        } else {
            // LockService needs both a non-empty lock key and the enabled flag; an empty or null
            // key skips it.
            if (!TextUtils.isEmpty(keyStorage.keyLock)) {
                if (keyStorage.isLockEnabled) {
                    // From API 26 a service must be started with startForegroundService, and that
                    // service must then call startForeground promptly or the system stops it. The
                    // same pattern repeats for MainService and NLService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(
                            Intent(this, LockService::class.java)
                        )
                    } else {
                        startService(
                            Intent(this, LockService::class.java)
                        )
                    }
                }
            }
        }
        // MainService is started on every onCreate, whatever the lock settings are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(
                Intent(
                    this, MainService::class.java
                )
            )
        } else {
            startService(
                Intent(
                    this, MainService::class.java
                )
            )
        }

        currentPage = intent.getIntExtra(EXTRA_TYPE, BOOST)

        viewPager.adapter = MyPagerAdapter(supportFragmentManager)
        tabs.setupWithViewPager(viewPager)
        val li = layoutInflater
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Example: a 1080 px wide display gives tabWidth = 270, so each of the eight tabs is 270
        // px wide and the strip is about twice the screen width.
        tabWidth = metrics.widthPixels / 4
        // Toggles the edge arrows as the tab strip scrolls. ivLeft shows once scrollX exceeds one
        // tab width. ivRight shows while scrollX is below the view's own width minus 50. With
        // tabWidth 270 and width 1080: at scrollX 300 both arrows show, and at scrollX 1040 only
        // the left arrow shows.
        tabs.viewTreeObserver.addOnScrollChangedListener(object :
            ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val scrollX = tabs.scrollX
                if (scrollX > tabWidth) {
                    ivLeft.visibility = View.VISIBLE
                } else {
                    ivLeft.visibility = View.INVISIBLE
                }
                if (scrollX < tabs.width - 50) {
                    ivRight.visibility = View.VISIBLE
                } else {
                    ivRight.visibility = View.INVISIBLE
                }
            }
        })
        // Must run after setupWithViewPager, because the tabs are created from the adapter count
        // and getTabAt!! throws on a missing tab. Indices 0..7 must match the order in
        // MyPagerAdapter.getItem.
        changeTab(li, 0, R.string.optimizer_boost, R.drawable.rocket)
        changeTab(li, 1, R.string.optimizer_clean, R.drawable.clean)
        changeTab(li, 2, R.string.optimizer_cpu, R.drawable.cpu)
        changeTab(li, 3, R.string.optimizer_battery, R.drawable.battery)
        changeTab(li, 4, R.string.optimizer_antivirus, R.drawable.antivirus)
        changeTab(li, 5, R.string.optimizer_lock, R.drawable.lock)
        changeTab(li, 6, R.string.optimizer_notification, R.drawable.notification)
        changeTab(li, 7, R.string.optimizer_settings, R.drawable.settings)
        // Assigned before the page listener is attached, so selecting the initial page does not
        // run onPageSelected or its dialog logic.
        viewPager.currentItem = currentPage
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }

            // The lock page shows its dialog once in total, because showLockDialog sets
            // isDialogLockAppShown. While the activity is paused, the dialog is stored in
            // pendingDialog instead. The notification page shows its dialog right away and sets
            // its own shown flag here.
            override fun onPageSelected(position: Int) {
                if (position == APP_LOCK) {
                    if (!keyStorage.isDialogLockAppShown) {
                        if (canShowDialog) {
                            showLockDialog()
                        } else {
                            pendingDialog = OptimizerActivity.DIALOG_LOCK
                        }
                    }
                } else if (position == CLEAR_NOTIFICATION) {
                    if (!keyStorage.isDialogLockNotifShown) {
                        showClearNotificationDialog()
                        keyStorage.isDialogLockNotifShown = true
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // The no-ad button opens the subscription screen; onResume hides it for subscribers.
        ivNoAd.setOnClickListener {
            startActivity(
                SubscribeActivity.makeIntent(
                    this@OptimizerActivity, false
                )
            )
        }
        launchAlarm()
        // Runs only from onCreate, so the antivirus prompt is checked once per activity creation.
        showAntivirusDialog()
    }

    /**
     * Schedules the repeating notification and enables the boot receiver only when popups are
     * enabled. Nothing here cancels them when the setting is off.
     */
    private fun launchAlarm() {
        if (keyStorage.isPopupEnabled) {
            NotificationHelper.scheduleRepeatingElapsedNotification(applicationContext)
            NotificationHelper.enableBootReceiver(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only hides the button; nothing in this method shows it again.
        if (keyStorage.isSubscribe) {
            ivNoAd.visibility = View.GONE
        }

        // The static listenerConnected flag is set before the service starts, so later resumes do
        // not start NLService again while the flag stays true.
        if (NLService.canStartService(
                this, keyStorage
            )
        ) {
            if (!NLService.listenerConnected) {
                NLService.listenerConnected = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(
                        Intent(this, NLService::class.java)
                    )
                } else {
                    startService(
                        Intent(this, NLService::class.java)
                    )
                }
            }
        }
        // Dialogs are deferred while paused because showing a DialogFragment after the state has
        // been saved throws IllegalStateException. pendingDialog holds the pending one and each show
        // method resets it to 0.
        canShowDialog = true
        when (pendingDialog) {
            DIALOG_CLEAR_NOTIFICATION_WARNING -> showClearNotificationWarningDialog()
            DIALOG_LOCK -> showLockDialog()
            DIALOG_LOCK_WARNING -> showLockWarningDialog()
        }
        // Runs on every resume, but showRateDialog acts only when countScan is exactly 1.
        showRateDialog()
    }

    private fun showRateDialog() {
        // Bumping countScan from 1 to 2 before showing makes the rate dialog a one-time event;
        // values of 0 or 2 and above do nothing.
        if (keyStorage.countScan == 1) {
            keyStorage.countScan = 2
            RateDialog().show(supportFragmentManager, RateDialog.TAG)
        }
    }

    private fun showLockWarningDialog() {
        pendingDialog = 0
        LockWarningDialog().show(supportFragmentManager, LockWarningDialog.TAG)
    }

    /**
     * Sets the persistent flag so the page listener never offers this dialog again.
     */
    private fun showLockDialog() {
        pendingDialog = 0
        LockDialog().show(supportFragmentManager, LockDialog.TAG)
        keyStorage.isDialogLockAppShown = true
    }

    override fun onRateClick() {
        openMarket(packageName)
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it,
     * ActivityNotFoundException falls through to the same details page on the web store. The
     * fallback startActivity is outside the try.
     */
    private fun openMarket(appPackageName: String) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=$appPackageName"
                    )
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=$appPackageName"
                    )
                )
            )

        }

    }

    private fun showClearNotificationWarningDialog() {
        pendingDialog = 0
        ClearNotificationWarningDialog().show(
            supportFragmentManager, ClearNotificationWarningDialog.TAG
        )
    }

    /**
     * Shows the notification-access dialog without checking canShowDialog. It is called from the
     * page listener and from onClearNotificationEnableFragmentClick.
     */
    fun showClearNotificationDialog() {
        ClearNotificationDialog().show(supportFragmentManager, ClearNotificationDialog.TAG)
    }

    private fun showAntivirusDialog() {
        // The prompt appears only if no antivirus scan time is stored (0) and the launch count is
        // exactly 2, so it does not appear on the first launch or on the third and later ones.
        if (keyStorage.timeLastAntivirusScan == 0.toLong()) {
            if (keyStorage.countLaunch == 2) {
                AntivirusDialog().show(supportFragmentManager, AntivirusDialog.TAG)
            }
        }

    }

    /**
     * Position 4 is AntivirusFragment in MyPagerAdapter, so the tab under the launched
     * AntivirusActivity matches.
     */
    override fun onScanClick() {
        viewPager.currentItem = 4
        startActivity(
            Intent(
                this, AntivirusActivity::class.java
            )
        )
    }

    override fun onOpenWarningScreen() {
        showLockWarningDialog()
    }

    /**
     * The result comes back to onActivityResult under RC_CREATE_LOCK.
     */
    override fun showCreateLockActivity() {
        startActivityForResult(
            LockCreateActivity.makeIntent(
                this, LockCreateActivity.CREATE
            ), RC_CREATE_LOCK
        )
    }

    override fun onPause() {
        super.onPause()
        canShowDialog = false
    }

    override fun onLockAppClick() {
        viewPager.currentItem = APP_LOCK
    }

    /**
     * Enables notification clearing and creates an empty ignore set if none is stored. Switching
     * to CLEAR_NOTIFICATION may run the page listener's dialog. Then the system listener settings
     * open, with the hint activity started on top of them.
     */
    override fun onLockNotifClick() {
        keyStorage.isClearNotifAppsEnable = true
        if (keyStorage.appsIgnoreClearNotification == null) {
            keyStorage.appsIgnoreClearNotification = LinkedHashSet()
        }
        viewPager.currentItem = CLEAR_NOTIFICATION
        startActivityForResult(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
            RC_NOTIFICATION_SETTINGS)
        startActivity(PermissionHintActivity.makeIntent(this, PermissionHintActivity.NOTIFICATION_ACCESS))

    }

    /**
     * Inflates the tab view and sets its width to tabWidth so every tab has the same fixed width.
     * The title and icon are then set on the same tab.
     */
    private fun changeTab(li: LayoutInflater, position: Int, titleRes: Int, iconRes: Int) {
        val tab = tabs.getTabAt(position)!!

        val v: View =
            li.inflate(R.layout.custom_tab, null, false)
        v.layoutParams =
            ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        tab.customView = v
        tab.text = getString(titleRes)
        tab.setIcon(iconRes)
    }

    override fun onCleanClick() {
        launchCheckPermission()
    }

    /**
     * onActivityResult runs before onResume, so a pendingDialog set here is shown by the next
     * onResume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a lock is created, the warning is queued when usage-stats access is missing on a
        // device that has that settings screen. The return skips the checks below.
        if (requestCode == RC_CREATE_LOCK && resultCode == Activity.RESULT_OK) {
            if (!SystemUtils.isStatAccessPermissionSet(this) && SystemUtils.hasUsageAccessSettings(this)) {
                pendingDialog = DIALOG_LOCK_WARNING
                return
            }
        }
        if (requestCode == RC_CLEAR_NOTIFICATION_IGNORE) {
            if (!SystemUtils.isHasAccessToNotification(this)) {
                pendingDialog = DIALOG_CLEAR_NOTIFICATION_WARNING
            }
        } else if (requestCode == RC_USAGE_ACCESS_SETTINGS
            || requestCode == RC_NOTIFICATION_SETTINGS
        ) {
            // Returning from a system settings screen clears the app-wide flag, so that this
            // return does not trigger an interstitial.
            ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        }
    }

    private fun launchCheckPermission() {
        // Runtime permissions exist only from API 23; below that the permission is granted at
        // install and cleaning starts directly.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !hasPermission(WRITE_EXTERNAL_STORAGE)) {
            checkPermissions(RC_WRITE_STORAGE, WRITE_EXTERNAL_STORAGE)
        } else {
            launchCleanActivity()
        }
    }

    /**
     * Any exception from requestPermissions is swallowed, and in that case neither cleaning nor a
     * callback follows. On success, the answer arrives in onRequestPermissionsResult with
     * callbackId.
     */
    private fun checkPermissions(callbackId: Int, vararg permissionsId: String) {
        if (!hasPermission(*permissionsId)) {
            try {
                ActivityCompat.requestPermissions(this, permissionsId, callbackId)
            } catch (ignored: Exception) {
            }
        } else {
            launchCleanActivity()
        }
    }

    override fun closeAppClick() {
        // When an ad helper exists, finish runs right after the ad is shown, and ExitActivity
        // opens only from onAdClosed. Without a helper, ExitActivity opens at once.
        adHelper?.showLoadedInterAd()
        finish()
        if (adHelper == null) {
            launchExitActivity()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes only the back key's down event. Each press opens an exit dialog and, for
        // non-subscribers, replaces adHelper with a new one that loads an interstitial. Every
        // other key returns false and is left to the system.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            ExitAppDialog().show(supportFragmentManager, ExitAppDialog.TAG)
            if (!keyStorage.isSubscribe) {
                adHelper = AdHelper(false)
                adHelper!!.initInterAds(
                    this, R.string.ad_inter_close3, R.string.ad_inter_close2,
                    R.string.ad_inter_close1, this
                )
            }
            return true
        }
        return false

    }

    /**
     * Opens the exit screen and closes this activity; it is reached from closeAppClick and
     * onAdClosed.
     */
    fun launchExitActivity() {
        startActivity(Intent(this, ExitActivity::class.java))
        finish()
    }

    /**
     * Sets up the app-level interstitial for the clean flow before CleanActivity opens.
     */
    private fun launchCleanActivity() {
        (applicationContext as Delegate).initAdHelper(
            R.string.ad_inter_clean3,
            R.string.ad_inter_clean2,
            R.string.ad_inter_clean1
        )
        startActivity(
            Intent(
                this, CleanActivity::class.java
            )
        )
    }

    override fun onClearNotificationEnableFragmentClick() {
        // Without notification access, the user is asked through the dialog and the flag stays
        // unchanged; with access, clearing is enabled immediately.
        if (!SystemUtils.isHasAccessToNotification(this)) {
            showClearNotificationDialog()
        } else {
            keyStorage.isClearNotifAppsEnable = true
        }
    }

    /**
     * Opens the notification listener settings and puts the permission hint screen on top. The
     * return is tracked under RC_NOTIFICATION_SETTINGS.
     */
    override fun onClearNotificationEnableDialogClick() {
        startActivityForResult(
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
            RC_NOTIFICATION_SETTINGS
        )
        startActivity(PermissionHintActivity.makeIntent(this, PermissionHintActivity.NOTIFICATION_ACCESS))
    }

    /**
     * True only if every listed permission is granted; an empty argument list returns true.
     */
    private fun hasPermission(vararg permissionsId: String): Boolean {
        var hasAllPermissions = true
        for (permissionId in permissionsId) {
            val hasPermission =
                ContextCompat.checkSelfPermission(
                    this, permissionId
                ) == PackageManager.PERMISSION_GRANTED
            hasAllPermissions = hasAllPermissions and hasPermission
        }
        return hasAllPermissions
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // Only the first result is checked, because RC_WRITE_STORAGE requests a single permission.
        // A denial or an empty result (a cancelled request) does nothing.
        if (requestCode == RC_WRITE_STORAGE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCleanActivity()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Reached after the exit interstitial closes; it completes the exit that closeAppClick
     * started.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        launchExitActivity()
    }

    /**
     * Opens the usage access settings with the hint screen on top; the return under
     * RC_USAGE_ACCESS_SETTINGS suppresses the interstitial.
     */
    override fun onEnableClick() {
        startActivityForResult(
            Intent("android.settings.USAGE_ACCESS_SETTINGS"),
            RC_USAGE_ACCESS_SETTINGS
        )
        startActivity(PermissionHintActivity.makeIntent(this, PermissionHintActivity.USAGE_ACCESS))
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen fragments and rebuild them later through
     * getItem. The count of 8 must equal the number of changeTab calls in onCreate.
     */
    class MyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return 8
        }

        override fun getItem(position: Int): Fragment {
            // Position 0, and any position outside 1..7, gives BoostFragment.
            return when (position) {
                1 -> CleanFragment()
                2 -> CpuFragment()
                3 -> BatteryFragment()
                4 -> AntivirusFragment()
                5 -> LockFragment()
                6 -> ClearNotificationFragment()
                7 -> SettingsFragment()
                else -> BoostFragment()
            }
        }


    }

    companion object {

        /**
         * Intent extra key read in onCreate and written by makeIntent.
         */
        private const val EXTRA_TYPE = "type"
        /**
         * RC_WRITE_STORAGE shares the value 1 with RC_USAGE_ACCESS_SETTINGS. They do
         * not clash because one goes to onRequestPermissionsResult and the other to
         * onActivityResult.
         */
        const val RC_WRITE_STORAGE = 1
        /**
         * Page indices passed to makeIntent and compared with ViewPager positions; each names a
         * MyPagerAdapter.getItem position.
         */
        const val BOOST = 0
        const val CLEAN = 1
        const val COOLER = 2
        const val BATTERY = 3

        const val APP_LOCK = 5
        const val CLEAR_NOTIFICATION = 6
        const val FLASHLIGHT = 7
        /**
         * Request codes that onActivityResult compares against.
         */
        private const val RC_USAGE_ACCESS_SETTINGS = 1
        private const val RC_CREATE_LOCK = 2
        private const val RC_CLEAR_NOTIFICATION_IGNORE = 3
        private const val RC_NOTIFICATION_SETTINGS = 4

        /**
         * Builds the launch intent with the starting page index, which onCreate reads with BOOST
         * as the default.
         */
        fun makeIntent(
            activity: AppCompatActivity, type: Int
        ): Intent {
            val intent = Intent(
                activity, OptimizerActivity::class.java
            )
            intent.putExtra(EXTRA_TYPE, type)
            return intent

        }

        /**
         * A pendingDialog value of 0 means no dialog is pending. These codes must be non-zero.
         */
        const val DIALOG_LOCK = 1
        const val DIALOG_LOCK_WARNING = 2
        const val DIALOG_CLEAR_NOTIFICATION_WARNING = 3
    }
}
