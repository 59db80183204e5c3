/*
 * Shows a lock screen for the app whose package arrives in the intent extra, with that app's icon
 * and label, and checks the pattern the user draws against the stored key. On a match it sends an
 * UNLOCK_ACTION broadcast naming that package and closes shortly after. On a mismatch it shakes
 * the large icon and blocks input for a moment before the pattern resets. Order matters in
 * onCreate: injection must run before keyStorage is read, and packageNameExtra must be set before
 * initUI uses it. Back sends the user to the home screen instead of the locked app.
 */
package com.bridazo.cleaner.screen.lock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.utils.Images
import com.bridazo.cleaner.screen.utils.YandexHelper
import javax.inject.Inject

class LockActivity : AppCompatActivity() {

    @Inject
    lateinit var keyStorage: KeyStorage

    private lateinit var translateAnimation: TranslateAnimation
    /**
     * Filled in onCreate from the EXTRA_PACKAGE extra. It is used both to load the app's details
     * and as the payload of the unlock broadcast.
     */
    var packageNameExtra = ""

    private val patternLockViewListener = object : PatternLockViewListener {
        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            val patternStr =  PatternLockUtils.patternToString(findViewById<PatternLockView>(R.id.patternLockView), pattern)

            // This is a plain string comparison, so keyLock must hold the same encoding that
            // patternToString produces for this view.
            if (patternStr == keyStorage.keyLock) {
                val intent = Intent("UNLOCK_ACTION")
                // setPackage limits delivery to receivers inside this app. LOCK_SERVICE_LASTAPP
                // tells the receiver which app was just unlocked.
                intent.setPackage(this@LockActivity.packageName)
                intent.putExtra("LOCK_SERVICE_LASTAPP", packageNameExtra)
                sendBroadcast(intent)
                // Finishing is delayed by 500 ms so the completed pattern stays visible briefly.
                // Posting to the view runs the runnable on the main thread.
                findViewById<PatternLockView>(R.id.patternLockView).postDelayed({
                    finish()
                }, 500)
            } else {
                // translateAnimation is built in makeAnimation during onCreate, before any pattern
                // can be completed.
                findViewById<ImageView>(R.id.ivIconBig).startAnimation(translateAnimation)
                findViewById<PatternLockView>(R.id.patternLockView).setViewMode(PatternLockView.PatternViewMode.WRONG)
                // Input stays off while the WRONG state is shown. The runnable 400 ms later
                // switches back to CORRECT, clears the dots and re-enables input, so no new
                // attempt can start during the error display.
                findViewById<PatternLockView>(R.id.patternLockView).isInputEnabled = false
                findViewById<PatternLockView>(R.id.patternLockView).postDelayed({
                    findViewById<PatternLockView>(R.id.patternLockView).setViewMode(PatternLockView.PatternViewMode.CORRECT)
                    findViewById<PatternLockView>(R.id.patternLockView).clearPattern()
                    findViewById<PatternLockView>(R.id.patternLockView).isInputEnabled = true
                }, 400)
            }
        }

        override fun onCleared() {}

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

        override fun onStarted() {}
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Lock Screen")
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        (applicationContext as Delegate).component.inject(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        // This must come before initUI, which looks up the package stored here.
        packageNameExtra = intent.getStringExtra(EXTRA_PACKAGE)

        findViewById<PatternLockView>(R.id.patternLockView).addPatternLockListener(patternLockViewListener)

        initUI()
        makeAnimation()
    }


    private fun makeAnimation(){
        // This is a horizontal shake from -5 to +5 px. With a 100 ms duration, repeatCount 4 and
        // REVERSE, it runs five passes back and forth, about 500 ms in total.
        translateAnimation = TranslateAnimation(-5f, 5f, 0f, 0f)
        translateAnimation.duration = 100
        translateAnimation.repeatCount = 4
        translateAnimation.repeatMode = Animation.REVERSE
        translateAnimation.interpolator = OvershootInterpolator()
    }

    private fun initUI(){

        val pm = packageManager

        // The package must be installed, because getApplicationInfo throws NameNotFoundException
        // otherwise. The result feeds both icons and the title.
        val appInfo = pm.getApplicationInfo( packageNameExtra, PackageManager.GET_META_DATA)
        Images.loadImageFromAppInfo(findViewById<ImageView>(R.id.ivIcon), appInfo)
        Images.loadImageFromAppInfo(findViewById<ImageView>(R.id.ivIconBig), appInfo)
        findViewById<TextView>(R.id.tvTitle).text = pm.getApplicationLabel(appInfo).toString()

    }



    /**
     * Back never returns to the locked app. It launches the home screen as a new task and
     * finishes, so the lock cannot be skipped this way.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
        finish()
    }

    companion object {

        private const val EXTRA_PACKAGE = "package"


        /**
         * Builds the explicit intent that carries the package name under EXTRA_PACKAGE, which
         * onCreate reads.
         */
        fun makeIntent(context: Context, packageName: String): Intent {
            val intent = Intent(context, LockActivity::class.java)
            intent.putExtra(EXTRA_PACKAGE, packageName)
            return intent
        }

    }
}
