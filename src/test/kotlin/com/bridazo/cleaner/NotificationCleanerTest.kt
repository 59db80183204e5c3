/*
 * Tests notification cleaning: NLService runs as Phone started it, and post imitates the system
 * posting another app's notification to it. Captured notifications leave the active list, and the
 * Notifications tab lists them. Each app gets an icon of its own colour, so reading one pixel of
 * the summary notification's icon tells which app it shows. The second test covers the ignore
 * list, the app's own notifications, and switching the feature off.
 */
package com.bridazo.cleaner

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.blank.BlankActivity
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.Utils
import com.bridazo.cleaner.service.NLService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** NLService captures other apps' notifications into Room; the Notifications tab lists and clears them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationCleanerTest {

    private lateinit var phone: Phone
    private val ctx get() = phone.app
    /**
     * A getter, so it always reads the current phone's NotificationManager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        phone = Phone()
        install("com.example.chat", "Chat", Color.RED)
        install("com.example.mail", "Mail", Color.BLUE)
        // Marks NLService as an enabled listener in the secure setting a device keeps.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
                ComponentName(ctx, NLService::class.java).flattenToString())
    }

    private fun install(pkg: String, label: String, color: Int) {
        phone.install(pkg, label)
        shadowOf(ctx.packageManager).setApplicationIcon(pkg, BitmapDrawable(ctx.resources,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }))
    }

    /** The Notifications tab (as MainService's button opens it), Enable tapped, the system binding NLService. */
    private fun enable(): NLService {
        phone.open(BlankActivity.makeIntent(ctx, 6))
        phone.front!!.findViewById<View>(R.id.btnEnable).performClick()
        phone.idle()
        // Phone created NLService when the app started it; the test announces the connection by
        // hand.
        return phone.services.filterIsInstance<NLService>().single().also { it.onListenerConnected() }
    }

    /** What the system does when [pkg] posts a notification: it becomes active and the listener hears of it. */
    private fun post(nl: NLService, pkg: String, title: CharSequence, time: Long): String {
        val n = Notification.Builder(ctx, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText("$title text").setWhen(time).build()
        // The shadow adds an active notification with id 7 and returns its key; the same
        // StatusBarNotification is then handed to onNotificationPosted.
        val key = shadowOf(nl).addActiveNotification(pkg, 7, n)
        nl.onNotificationPosted(nl.activeNotifications.single { it.key == key })
        return key
    }

    private fun summaryIcon(slot: Int): Int {
        // Inflates the summary's RemoteViews into a throwaway parent; pixel (1, 1) of the 4 by 4
        // icon gives the app's colour.
        val view = nm.getNotification(NLService.NOTIFICATION_ID).contentView.apply(ctx, FrameLayout(ctx))
        return (view.findViewById<ImageView>(slot).drawable as BitmapDrawable).bitmap.getPixel(1, 1)
    }

    @Test
    fun capturedNotificationsAreListedAndTheCheckedOnesCleared() {
        val nl = enable()
        val t = System.currentTimeMillis() - 60_000
        post(nl, "com.example.chat", "Hi", t)
        // A captured notification is removed from the active list.
        assertTrue(nl.activeNotifications.isEmpty())
        phone.waitFor("Hi listed") { "Hi" in phone.texts() }
        assertTrue(phone.texts().containsAll(listOf("Hi text", Utils.formatDate(t))))
        // Red is Chat's icon, in the first slot.
        assertEquals(Color.RED, summaryIcon(R.id.ivIcon1))

        // a styled title is captured as its text
        post(nl, "com.example.mail", SpannableString("Mail news").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 4, 0) }, t + 1000)
        phone.waitFor("both listed") { "Mail news" in phone.texts() }
        phone.row("Mail news").findViewById<CheckBox>(R.id.cbDel).performClick()
        phone.front!!.findViewById<View>(R.id.btnClear).performClick()
        phone.idle()
        val finish = phone.front as FinishActivity
        // The status counts one cleared notification.
        assertEquals("${ctx.getString(R.string.finish_lock_count)} 1", finish.intent.getStringExtra("status"))

        finish.finish()
        // Rows start checked, so the click unchecked Mail news and Clear removed only Hi.
        phone.waitFor("Hi cleared") { phone.front is OptimizerActivity && "Hi" !in phone.texts() }
        assertTrue("Mail news" in phone.texts())
        // With Hi gone, the summary shows Mail's blue icon.
        assertEquals(Color.BLUE, summaryIcon(R.id.ivIcon1))
    }

    @Test
    fun ignoredAppsAndOwnNotificationsAreLeftAlone_andTurningOffCancelsTheSummary() {
        val nl = enable()
        // Settings tab (next to this one): the ignore list; unchecking Chat ignores it.
        val settings = phone.front!!.findViewById<View>(R.id.llClearNotif)
        settings.performClick()
        phone.idle()
        assertTrue(phone.front is ClearNotificationIgnoreActivity)
        // In the ignore list, this click puts Chat into appsIgnoreClearNotification.
        phone.row("Chat").findViewById<View>(R.id.cbDel).performClick()
        assertEquals(setOf("com.example.chat"), ctx.keyStorage.appsIgnoreClearNotification)
        phone.front!!.onBackPressed()

        // Notifications from the ignored app and from this app itself stay active and are never
        // listed.
        val kept = listOf(post(nl, "com.example.chat", "Ignored", 1000), post(nl, ctx.packageName, "Own", 2000))
        post(nl, "com.example.mail", "Taken", 3000)
        assertEquals(kept, nl.activeNotifications.map { it.key })
        phone.waitFor("Taken listed") { phone.front is OptimizerActivity && "Taken" in phone.texts() }
        assertFalse(phone.texts().any { it == "Ignored" || it == "Own" })

        settings.performClick()
        phone.idle()
        phone.front!!.findViewById<CheckBox>(R.id.cbCheck).performClick()
        phone.idle()
        assertFalse(ctx.keyStorage.isClearNotifAppsEnable)
        // Switching off cancels the summary notification.
        assertNull(nm.getNotification(NLService.NOTIFICATION_ID))
        post(nl, "com.example.mail", "After", 4000)
        // After switching off, new posts also stay active: the two kept ones plus After make 3.
        assertEquals(3, nl.activeNotifications.size)
        // reopened, the screen shows the stored off state
        phone.front!!.onBackPressed()
        settings.performClick()
        phone.idle()
        assertFalse(phone.front!!.findViewById<CheckBox>(R.id.cbCheck).isChecked)
        // The shadow view is visible when the feature is off.
        assertEquals(View.VISIBLE, phone.front!!.findViewById<View>(R.id.viewShadow).visibility)
    }
}
