/*
 * Runs the pattern-lock screen in one of two modes taken from the intent extra: CREATE has the
 * user draw a pattern and confirm it before saving it to KeyStorage, and LOGIN checks a drawn
 * pattern against the stored key. Each finished drawing goes through onComplete, which picks the
 * next stage and calls switchUI to update the texts and step markers. It then posts a 400 ms
 * callback that clears the grid and either turns input back on or closes the activity. The stage,
 * the first pattern and the error count are shared by these methods and are reset together in the
 * START stage.
 */
package com.bridazo.cleaner.screen.lock

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation

import androidx.appcompat.app.AppCompatActivity

import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.utils.YandexHelper

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_lock_create.*

class LockCreateActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        const val EXTRA_TYPE = "type"
        const val CREATE = 1
        const val LOGIN = 2
        const val START = 1
        const val RETRY = 2
        const val WRONG = 3
        const val FINISH = 4
        const val RESET = 3
        /**
         * A caller that leaves the extra out gets CREATE, the default read back in onCreate.
         */
        fun makeIntent(appCompatActivity: AppCompatActivity, type: Int): Intent {
            val intent = Intent(appCompatActivity, LockCreateActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            return intent
        }
    }

    @Inject
    lateinit var keyStorage: KeyStorage

    // It is set up only for LOGIN in onCreate and started only on the LOGIN path of onComplete, so
    // it is never read before it is set.
    private lateinit var translateAnimation: TranslateAnimation
    private var type = CREATE
    // During creation it stays at 0 or 1, because the second failure goes back to START, which
    // sets it to zero.
    var countError = 0
    private var countCorrect = 0
    var stage = START
    var patternKey = ""
    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("LockCreateAndLogin Screen")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_create)

        type = intent.getIntExtra(EXTRA_TYPE, CREATE)

        patternLockView.addPatternLockListener(patternLockViewListener)

        ivBack.setOnClickListener(this)
        tvReset.setOnClickListener(this)

        if (type == LOGIN) {
            makeAnimation()
            tvDesc.setText(R.string.lock_create_person)
        }
    }

    private fun makeAnimation() {
        // Shakes sideways between -5 and +5 pixels, 100 ms per pass. A repeatCount of 4 gives five
        // passes that reverse direction, about 500 ms in all.
        translateAnimation = TranslateAnimation(-5f,  5f, 0f,0f)
        translateAnimation.duration = 100
        translateAnimation.repeatCount = 4
        translateAnimation.repeatMode = Animation.REVERSE
        translateAnimation.interpolator = OvershootInterpolator()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.tvReset -> {
                stage = START
                switchUI()
            }
        }
    }

    private val patternLockViewListener = object : PatternLockViewListener {
        override fun onStarted() {
            Log.d(javaClass.name, "Pattern drawing started")
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
            Log.d(javaClass.name, "Pattern progress")
        }

        override fun onComplete(pattern: List<PatternLockView.Dot>) {

            // Input stays off until the delayed callback below turns it back on, so a new drawing
            // can't arrive while this one is being judged.
            patternLockView.isInputEnabled = false

            if (type == LOGIN) {
                // A match closes the screen at once without setting a result. A miss shakes the
                // description and leaves stage at START, so the callback turns input back on.
                if (PatternLockUtils.patternToString(patternLockView, pattern) == keyStorage.keyLock) {
                    finish()
                } else {
                    patternLockView.viewMode = PatternLockView.PatternViewMode.WRONG
                    llDesc.startAnimation(translateAnimation)
                }
            } else {
                // Patterns of fewer than four dots are never stored. With no first pattern yet,
                // the grid just shows WRONG. During confirmation, the first short try reads
                // countError as 0, goes to WRONG and raises the count to 1.
                if (pattern.size < 4) {
                    // a second failed confirmation starts the creation over
                    if (patternKey.isNotEmpty()
                            && countError++ == 1) {
                        stage = START
                        switchUI()
                    } else if (patternKey.isNotEmpty()) {
                        stage = WRONG
                        switchUI()
                    }
                    patternLockView.viewMode = PatternLockView.PatternViewMode.WRONG
                } else {
                    val keyCurrent = PatternLockUtils.patternToString(patternLockView, pattern)
                    // Order matters: the countError == 1 test must come before countError++ == 0,
                    // or a second mismatch would never restart. Example: first mismatch, count 0
                    // leads to WRONG and count 1; second mismatch leads to START, which clears
                    // patternKey. Because of &&, the increment runs only on a mismatch.
                    if (patternKey.isEmpty()) {
                        patternKey = keyCurrent
                        stage = RETRY
                        switchUI()
                    } else if (patternKey != keyCurrent
                            && countError == 1) {
                        stage = START
                        switchUI()
                    } else if (patternKey != keyCurrent
                            && countError++ == 0) {
                        stage = WRONG
                        switchUI()
                    } else if (patternKey.isNotEmpty()
                            && patternKey == keyCurrent) {
                        keyStorage.keyLock = patternKey
                        stage = FINISH
                        switchUI()
                    }
                }
            }


            // The WRONG colours set above or in switchUI stay visible for these 400 ms before the
            // grid is cleared.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    patternLockView.viewMode = PatternLockView.PatternViewMode.CORRECT
                    patternLockView.clearPattern()
                    if (stage != FINISH) {
                        patternLockView.isInputEnabled = true
                    } else {
                        if (type == CREATE) {
                            setResult(RESULT_OK)
                        }
                        // Closing after the delay lets the FINISH texts show for 400 ms first.
                        finish()
                    }
                }
            }, 400)

            Log.d(javaClass.name, "Pattern complete")
        }

        override fun onCleared() {
            Log.d(javaClass.name, "Pattern has been cleared")
        }
    }

    // START is also where the creation state is wiped, so any path that sets stage to START must
    // call this method to clear patternKey and countError.
    fun switchUI() {

        when (stage) {
            START -> {
                patternKey = ""
                countError = 0
                countCorrect = 0
                tvTitle.setText(R.string.lock_create_key)
                tvDesc.setText(R.string.lock_create_desc)
                tvReset.visibility = View.INVISIBLE
                tvStep1.visibility = View.VISIBLE
                ivStep1Complete.visibility = View.GONE
                tvStep2.setBackgroundResource(R.drawable.bg_with_radius_and_crimson_light2_border)
            }
            RETRY -> {
                tvTitle.setText(R.string.lock_create_confirm)
                tvDesc.setText(R.string.lock_create_retry)
                tvReset.visibility = View.VISIBLE
                tvStep1.visibility = View.GONE
                ivStep1Complete.visibility = View.VISIBLE
                tvStep2.setBackgroundResource(R.drawable.bg_black_with_small_radius)
            }
            WRONG -> {
                // WRONG keeps patternKey, so the next drawing is still checked against the first
                // pattern. The delayed callback in onComplete turns input back on.
                patternLockView.isInputEnabled = false
                patternLockView.viewMode = PatternLockView.PatternViewMode.WRONG
                tvDesc.setText(R.string.lock_create_wrong)
            }
            FINISH -> {
                tvTitle.setText(R.string.lock_create_finish)
                tvDesc.setText(R.string.lock_create_key_set)
                tvReset.visibility = View.INVISIBLE
            }
        }
    }
}
