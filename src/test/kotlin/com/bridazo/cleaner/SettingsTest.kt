/*
 * Checks that each Settings row on the main screen opens its screen, and that the hint shown over
 * the notification-access system screen plays its clip and closes. The main screen is opened with
 * a type extra that picks its starting tab: 7 for Settings, 6 for Notifications. The local tap and
 * back helpers expect every row to return to that same activity instance.
 */
package com.bridazo.cleaner

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import android.widget.VideoView
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationDialog
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity
import com.bridazo.cleaner.screen.common.PermissionHintActivity
import com.bridazo.cleaner.screen.lock.LockPreferenceActivity
import com.bridazo.cleaner.screen.privacy.PrivacyActivity
import com.bridazo.cleaner.screen.settings.PopupPreferenceActivity
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class SettingsTest {


    /** Each Settings row opens its screen; the screens show their page, switches and list. */
    @Test
    fun settingsRowsOpenTheirScreens() {
        val phone = Phone()
        // Type 7 opens the main screen on its Settings tab, where the rows are.
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java).putExtra("type", 7))

        // Taps a row, lets the phone settle and returns whatever is now in front.
        fun tap(row: Int): Any? {
            main.findViewById<android.view.View>(row).performClick()
            phone.idle()
            return phone.front
        }

        // Back must land on the very same main instance, not on a new one.
        fun back() {
            phone.front!!.onBackPressed()
            phone.idle()
            assertTrue(phone.front === main)
        }

        val lock = tap(R.id.llLockApp)
        assertTrue(lock is LockPreferenceActivity)
        // One step so the preference rows are bound before their texts are read.
        phone.run(1)
        assertTrue(phone.texts().containsAll(listOf("Reset pattern", "Lock again", "After leaving the locked app")))
        back()

        assertTrue(tap(R.id.llNotification) is PopupPreferenceActivity)
        phone.run(1)
        assertTrue(phone.texts().containsAll(listOf("Reminders", "Popup reminders", "Junk check after uninstall")))
        back()

        val privacy = tap(R.id.llPrivacy)
        assertTrue(privacy is PrivacyActivity)
        val page = (privacy as PrivacyActivity).findViewById<WebView>(R.id.webView)
        // The page is a bundled asset, so it loads offline; the next line checks that the asset
        // exists and holds HTML.
        assertEquals("file:///android_asset/privacy.htm", shadowOf(page).lastLoadedUrl)
        assertTrue(phone.app.assets.open("privacy.htm").readBytes().decodeToString().contains("<html", true))
        back()

        assertTrue(tap(R.id.llClearNotif) is ClearNotificationIgnoreActivity)
        back()
        tap(R.id.llRate)
        // With activity checks off, the market intent is recorded as started even though nothing
        // handles it.
        assertEquals(Uri.parse("market://details?id=com.bridazo.cleaner"), phone.opened.single().data)
        // no market app: the web listing opens instead
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bridazo.cleaner"))
        shadowOf(phone.app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" }
        })
        // With checkActivities on, starting an intent that nothing resolves throws, so the app has
        // to fall back to the web listing; the browser entry added above is its only handler.
        shadowOf(phone.app).checkActivities(true)
        tap(R.id.llRate)
        assertEquals(web.data, phone.opened.last().data)
        assertTrue(tap(R.id.llPremium) is SubscribeActivity)
    }

    /**
     * Asking for notification access opens the system screen with the hint over it, playing
     * its clip; a tap closes the hint and stamps the reopen time. The usage-access type plays its own.
     */
    @Test
    fun permissionHintPlaysItsClipAndClosesOnTap() {
        val phone = Phone()
        // Type 6 opens the Notifications tab, whose Enable button leads to
        // ClearNotificationDialog.
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java).putExtra("type", 6))
        phone.idle()
        // Enable shows the dialog, and its Block button asks for notification-listener access.
        main.findViewById<android.view.View>(R.id.btnEnable).performClick()
        phone.idle()
        (main as OptimizerActivity).supportFragmentManager.findFragmentByTag(ClearNotificationDialog.TAG)!!
                .requireView().findViewById<android.view.View>(R.id.btnBlock).performClick()
        phone.idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", phone.opened.last().action)
        val hint = phone.front as PermissionHintActivity
        val video = shadowOf(hint.findViewById<VideoView>(R.id.videoView))
        val uri = "android.resource://com.bridazo.cleaner/raw/notification_access"
        assertEquals(uri, video.videoURIString)
        // The clip starts as soon as the hint opens.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Reading a byte proves the raw resource exists, not just that the URI was set.
        assertTrue(phone.app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.read() } >= 0)

        hint.findViewById<android.view.View>(R.id.root).performClick()
        phone.idle()
        assertTrue(phone.front === main)
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        // The stamp lives in BaseActivity's class-level lastReopenLaunchTime, so every screen sees
        // it.
        assertTrue(BaseActivity.lastReopenLaunchTime > 0)

        // Opened directly with USAGE_ACCESS to check the other clip choice.
        val usage = phone.open(Intent(phone.app, PermissionHintActivity::class.java)
                .putExtra("type", PermissionHintActivity.USAGE_ACCESS))
        assertEquals("android.resource://com.bridazo.cleaner/raw/usage_access",
                shadowOf(usage.findViewById<VideoView>(R.id.videoView)).videoURIString)
    }
}
