/*
 * Reads an integer type extra, starts the matching screen or sends a broadcast, then finishes
 * without setting any layout. Callers build the launch intent with makeIntent. Several branches
 * first call initAdHelper on the application with a feature-specific triple of string resources,
 * and only then start their screen.
 */
package com.bridazo.cleaner.screen.blank

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.internal.Validate
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.boost.BoostActivity
import com.bridazo.cleaner.screen.clean.CleanActivity
import com.bridazo.cleaner.screen.common.AppActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.service.MainService

open class BlankActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TYPE = "type"

        fun makeIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, BlankActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stamped before anything starts, so BaseActivity.onResume in the launched screen skips
        // ReopenActivity for the next ten seconds.
        BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()
        // A missing extra defaults to 0 and opens the boost screen. Type 4, or any value not
        // listed, matches no branch and only finishes.
        val type = intent.getIntExtra(EXTRA_TYPE, 0)
        when (type) {
            0 -> {
                (applicationContext as Delegate).initAdHelper(
                    R.string.ad_inter_boost3,
                    R.string.ad_inter_boost2,
                    R.string.ad_inter_boost1
                )
                startActivity(Intent(this, BoostActivity::class.java))
            }
            1 -> {
                // Below API 23 (M), storage permission is granted at install, so cleaning starts
                // directly. From M on, a missing WRITE_EXTERNAL_STORAGE permission sends the user
                // to OptimizerActivity's CLEAN screen instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Validate.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        startActivity(OptimizerActivity.makeIntent(this, OptimizerActivity.CLEAN))
                    else {
                            (applicationContext as Delegate).initAdHelper(
                                R.string.ad_inter_clean3,
                                R.string.ad_inter_clean2,
                                R.string.ad_inter_clean1
                            )
                            startActivity(Intent(this, CleanActivity::class.java))
                    }
                } else {
                    (applicationContext as Delegate).initAdHelper(
                        R.string.ad_inter_clean3,
                        R.string.ad_inter_clean2,
                        R.string.ad_inter_clean1
                    )
                    startActivity(Intent(this, CleanActivity::class.java))
                }
            }
            2 -> {
                (applicationContext as Delegate).initAdHelper(
                    R.string.ad_inter_cpu3,
                    R.string.ad_inter_cpu2,
                    R.string.ad_inter_cpu1
                )
                startActivity(AppActivity.makeIntent(this, FinishActivity.COOLER))
            }
            3 -> {
                (applicationContext as Delegate).initAdHelper(
                    R.string.ad_inter_battery3,
                    R.string.ad_inter_battery2,
                    R.string.ad_inter_battery1
                )
                startActivity(AppActivity.makeIntent(this, FinishActivity.BATTERY))
            }
            // Types 5 and 6 go straight to OptimizerActivity without calling initAdHelper.
            5 -> startActivity(OptimizerActivity.makeIntent(this, OptimizerActivity.APP_LOCK))
            6 -> {
                startActivity(OptimizerActivity.makeIntent(this, OptimizerActivity.CLEAR_NOTIFICATION))
            }
            7 -> {
                // Type 7 opens no screen; it only broadcasts MainService's flashlight action.
                sendBroadcast(Intent(MainService.ACTION_FLASHLIGHT))
            }
        }
        // Runs for every type, so this activity leaves the back stack right after dispatching.
        finish()
    }
}
