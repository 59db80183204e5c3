/*
 * Drives the app-lock feature through Phone, with Chat and Mail installed fresh for every test.
 * Patterns are entered as synthetic touches on the front screen's PatternLockView, and apps come
 * to the front as usage events that LockService notices while Phone.run moves the clock. Tests
 * that need an existing pattern store it directly with setKey. Results are then read back from
 * keyStorage, from the front activity and from LockService.LAUNCHED.
 */
package com.bridazo.cleaner

import android.app.Activity
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.andrognito.patternlockview.PatternLockView
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.blank.BlankActivity
import com.bridazo.cleaner.screen.lock.LockActivity
import com.bridazo.cleaner.screen.lock.LockCreateActivity
import com.bridazo.cleaner.service.LockService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pattern creation, LockService over a locked app, LockActivity, the lock tab and lock settings. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {

    private lateinit var phone: Phone
    private val ctx get() = phone.app
    private val chat = "com.example.chat"

    @Before
    fun setUp() {
        phone = Phone()
        // Both get launcher activities, so they appear by label in the lock list; only Chat is
        // ever locked.
        for ((pkg, label) in listOf(chat to "Chat", "com.example.mail" to "Mail")) phone.install(pkg, label)
    }

    /** A finger dragged across the dots (0..8, row * 3 + column) of the front screen's pattern view. */
    private fun draw(vararg dots: Int) {
        val v = phone.front!!.findViewById<PatternLockView>(R.id.patternLockView)
        // A width of 0 means the view has not been laid out yet, and every dot would land on the
        // padding; a second of clock lets layout run first.
        if (v.width == 0) phone.run(1)
        // Maps a dot to the centre of its cell: column d % 3, row d / 3. For example, dot 5 is
        // column 2, row 1, so x = left + inner width * 2.5 / 3 and y = top + inner height * 1.5 /
        // 3.
        fun ev(action: Int, d: Int) = MotionEvent.obtain(0, 0, action,
                v.paddingLeft + (v.width - v.paddingLeft - v.paddingRight) * (d % 3 + 0.5f) / 3,
                v.paddingTop + (v.height - v.paddingTop - v.paddingBottom) * (d / 3 + 0.5f) / 3, 0)
        // Down on the first dot, moves through the rest, up on the last; a one-dot pattern gets
        // down and up at the same point.
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, dots[0]))
        for (d in dots.drop(1)) v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, d))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, dots.last()))
    }

    private fun text(id: Int) = phone.front!!.findViewById<TextView>(id).text.toString()

    /** [pkg] comes to the front (a usage event), and LockService gets two polls; true when it shows the lock. */
    private fun toFront(pkg: String): Boolean {
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        phone.run(2)
        // Comparing the extra tells a lock shown for this package from one still open for another.
        return (phone.front as? LockActivity)?.packageNameExtra == pkg
    }

    private fun unlock() {
        // Dots 0, 1, 2, 5 are the top row and then the middle right, which matches the "0125" that
        // setKey stores.
        draw(0, 1, 2, 5)
        phone.run(1)
        assertFalse(phone.front is LockActivity)
    }

    private fun setKey(locked: Set<String>) {
        // The key is the dot indices as digits, in drawing order; the creation test expects the
        // same string.
        ctx.keyStorage.keyLock = "0125"
        ctx.keyStorage.isLockEnabled = true
        ctx.keyStorage.appsLocked = locked
    }

    @Test
    fun blockWithoutKeyCreatesThePatternThenStartsLockService() {
        phone.open(BlankActivity.makeIntent(ctx, 5))
        phone.front!!.findViewById<View>(R.id.btnBlock).performClick()
        phone.idle()
        // With no key stored, Block must lead to pattern creation; the cast fails the test
        // otherwise.
        val create = phone.front as LockCreateActivity
        draw(0, 1, 2, 5)
        phone.run(1)
        // The first valid drawing only asks for confirmation; nothing is stored until the second,
        // identical one.
        assertEquals(ctx.getString(R.string.lock_create_confirm), text(R.id.tvTitle))
        draw(0, 1, 2, 5)
        phone.run(1)
        assertEquals("0125", ctx.keyStorage.keyLock)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertTrue(phone.front is OptimizerActivity)
        assertTrue(LockService.LAUNCHED)
    }

    @Test
    fun shortOrUnmatchedPatternsStoreNothing() {
        phone.open(Intent(ctx, LockCreateActivity::class.java))
        // Three dots are too short, so the title stays at the first prompt.
        draw(0, 1, 2)
        phone.run(1)
        assertEquals(ctx.getString(R.string.lock_create_key), text(R.id.tvTitle))
        draw(0, 1, 2, 5)
        phone.run(1)
        draw(0, 3, 6, 7)
        // Read right after the mismatched drawing, before the clock runs on.
        assertEquals(ctx.getString(R.string.lock_create_wrong), text(R.id.tvDesc))
        phone.run(1)
        draw(0, 3, 6, 7)
        phone.run(1)
        // a second mismatch starts over
        assertEquals(ctx.getString(R.string.lock_create_key), text(R.id.tvTitle))
        // Neither the short pattern nor the mismatched pair stored a key.
        assertEquals("", ctx.keyStorage.keyLock)
        assertTrue(phone.front is LockCreateActivity)
    }

    @Test
    fun lockTabLocksAnAppAndOnlyTheRightPatternLetsItThrough() {
        // A key exists but no app is locked yet, so the first trip to Chat must not show the lock.
        setKey(emptySet())
        phone.open(BlankActivity.makeIntent(ctx, 5))
        phone.run(1)
        assertFalse(toFront(chat))
        // The row's checkbox is what adds the app to appsLocked.
        phone.row("Chat").findViewById<View>(R.id.cbDel).performClick()
        assertEquals(setOf(chat), ctx.keyStorage.appsLocked)

        assertTrue(toFront(chat))
        assertTrue("Chat" in phone.texts())
        draw(0, 3, 6, 7)
        val view = phone.front!!.findViewById<PatternLockView>(R.id.patternLockView)
        // A wrong pattern marks the view WRONG, and the lock stays in front after the clock runs.
        assertEquals(PatternLockView.PatternViewMode.WRONG, view.viewMode)
        phone.run(1)
        assertTrue(phone.front is LockActivity)
        unlock()
        // Straight after unlocking, Chat returning to the front is let through.
        assertFalse(toFront(chat))
        // leaving the app locks it again (the default "after leaving the locked app")
        assertTrue(toFront("com.example.mail").not() && toFront(chat))
    }

    @Test
    fun lockSettingsScreenOffRuleAndReset() {
        setKey(setOf(chat))
        phone.open(Intent(ctx, OptimizerActivity::class.java).putExtra("type", 7))
        phone.front!!.findViewById<View>(R.id.llLockApp).performClick()
        phone.idle()
        phone.row(ctx.getString(R.string.pref_lock_after_close_title)).performClick()
        phone.idle()
        // The preference opens exactly one DialogFragment; its AlertDialog's list holds the
        // choices.
        val dialog = (phone.front as AppCompatActivity).supportFragmentManager.fragments
                .filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        // Picking position 1 turns lockAfterCloseApp off.
        dialog.listView.performItemClick(null, 1, 1)
        phone.run(1)
        assertFalse(ctx.keyStorage.lockAfterCloseApp)

        assertTrue(toFront(chat))
        unlock()
        // The || runs toFront(chat) only because Mail is not locked and returns false; with the
        // rule off, leaving and returning does not relock Chat.
        assertFalse(toFront("com.example.mail") || toFront(chat))
        // Screen off relocks Chat even with the rule off.
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(toFront(chat))
        // Closing the lock screen returns to the settings list, so its rows can be found again.
        phone.front!!.finish()
        phone.idle()

        phone.row(ctx.getString(R.string.pref_reset_pass_title)).performClick()
        phone.idle()
        assertTrue(phone.front is LockCreateActivity)
    }
}
