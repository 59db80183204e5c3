/*
 * Shows a checklist of launchable, non-system apps other than this one, and when the button is
 * pressed it kills the background processes of the checked ones. A background task does the scan
 * and hands the sorted result to finishSearchApp, which fills the shared list and swaps the
 * loading view for the content. appList is the same object the adapter renders, so it is changed
 * in place and then the adapter is notified. The type extra, COOLER or BATTERY, picks the texts,
 * the finish message and the analytics screen name.
 */
package com.bridazo.cleaner.screen.common

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.App
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.YandexHelper
import kotlinx.android.synthetic.main.activity_apps.*
import java.lang.ref.WeakReference
import java.util.ArrayList

class AppActivity : BaseActivity() {

    /**
     * The adapter keeps this exact instance, so always mutate it and never reassign it, or the
     * adapter would keep showing the old list.
     */
    private var appList = arrayListOf<App>()

    private var adapter: AppAdapter = AppAdapter(R.layout.item_app, appList)

    /**
     * Starts as COOLER and is overwritten from the launching intent in onCreate.
     */
    private var type = FinishActivity.COOLER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_apps)

        // An intent without the extra falls back to COOLER.
        type = intent.getIntExtra(EXTRA_TYPE, FinishActivity.COOLER)

        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.adapter = adapter

        ivBack.setOnClickListener { finish() }

        // Only BATTERY changes the texts; every other type keeps the strings from the layout.
        if (type == FinishActivity.BATTERY) {

            tvTitle.setText(R.string.battery_optimize)
            tvDesc.setText(R.string.battery_optimize_desc)
            tvAllApps.setText(R.string.battery_apps)
            btnClean.setText(R.string.battery_optimize)

        }

        btnClean.setOnClickListener {

            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager

            // Only the checked apps are killed.
            for (app in appList) {
                if (app.isChecked) activityManager.killBackgroundProcesses(app.applicationInfo.packageName)
            }

            // COOLER gets the cpu-cooled message; any other type, including BATTERY, gets the
            // time-increased one.
            val text = if (type == FinishActivity.COOLER)
                getString(R.string.finish_cpu_cooled)
            else
                getString(R.string.finish_time_increased)

            startActivity(FinishActivity.makeIntent(this, text, type))

            // Finishing here means pressing back on the finish screen does not return to this
            // list.
            finish()

        }

        // The select-all box sets every app to its state; the refresh call sits inside the loop,
        // so with an empty list no refresh happens at all.
        cbDel.setOnCheckedChangeListener { _, isChecked ->

            for (app in appList) {

                app.isChecked = isChecked

                adapter.notifyDataSetChanged()
            }

        }

        // Runs last, after the adapter and listeners exist; the result arrives later on the main
        // thread through finishSearchApp.
        SearchAppTask(this).execute()

    }

    /**
     * Called only from the task's onPostExecute. It replaces the contents instead of appending,
     * then reveals the button and list that stay hidden until the scan ends.
     */
    private fun finishSearchApp(arrayList: ArrayList<App>) {

        appList.clear()

        appList.addAll(arrayList)

        adapter.notifyDataSetChanged()

        flLoading.visibility = View.GONE

        btnClean.visibility = View.VISIBLE

        llContent.visibility = View.VISIBLE

    }

    override fun onResume() {
        super.onResume()

        // For example, BATTERY reports "SearchAppBattery Screen" and anything else reports
        // "SearchAppCpu Screen".
        val prefix = if (type == FinishActivity.BATTERY) "Battery" else "Cpu"

        YandexHelper.reportScreen("SearchApp$prefix Screen")
    }

    companion object {

        /**
         * makeIntent writes this key and onCreate reads it.
         */
        private const val EXTRA_TYPE = "TYPE"

        fun makeIntent(activity: AppCompatActivity, type: Int): Intent {

            val intent = Intent(activity, AppActivity::class.java)

            intent.putExtra(EXTRA_TYPE, type)

            return intent

        }

        /**
         * The task keeps only a weak reference, so the activity can still be collected while the
         * scan runs in the background.
         */
        class SearchAppTask() : AsyncTask<Void, Void, ArrayList<App>>() {

            private var activityRef: WeakReference<AppActivity>? = null

            constructor(appActivity: AppActivity) : this() {
                this.activityRef = WeakReference(appActivity)
            }

            override fun doInBackground(vararg params: Void?): ArrayList<App> {

                val arrayList = arrayListOf<App>()

                // If the activity is already gone, an empty list is returned and nothing is
                // scanned.
                if (activityRef!!.get() != null) {

                    val pm = activityRef!!.get()!!.packageManager

                    val intent = Intent(Intent.ACTION_MAIN, null)

                    intent.addCategory(Intent.CATEGORY_LAUNCHER)

                    // GET_RESOLVED_FILTER fills info.filter, which the home-category check below
                    // reads.
                    val intentApps = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)

                    val pkgName = activityRef!!.get()!!.packageName

                    // Launchable user apps, excluding this app and home screens
                    for (info in intentApps) {

                        val applicationInfo = info.activityInfo.applicationInfo

                        // An entry is kept only with application info, a package other than this
                        // one, no FLAG_SYSTEM bit, and a filter that is absent or lacks the home
                        // category.
                        if (applicationInfo != null
                            && applicationInfo.packageName != pkgName
                            && applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0
                            && (info.filter == null || !info.filter.hasCategory(Intent.CATEGORY_HOME))
                        ) {

                            arrayList.add(
                                App(
                                    applicationInfo.loadLabel(pm).toString(),
                                    applicationInfo, true
                                )
                            )

                        }

                    }

                    // String.compareTo is case-sensitive, so "Zoom" sorts before "app" because
                    // uppercase letters have lower code points.
                    arrayList.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name) })

                }

                return arrayList
            }

            override fun onPostExecute(arrayList: ArrayList<App>) {
                super.onPostExecute(arrayList)

                // Null here means the activity was collected, and the result is dropped.
                val context = activityRef!!.get()

                if (context != null) {

                    context.finishSearchApp(arrayList)

                    // The reference is dropped once the result is delivered.
                    activityRef!!.clear()
                }
            }

        }

    }

}
