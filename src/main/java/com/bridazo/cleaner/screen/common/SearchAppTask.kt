/*
 * Builds, on a background thread, the list of apps that have a launcher activity, optionally
 * leaving out system apps, and hands the list, sorted by name, to a listener on the main thread.
 * The listener and the package manager are both held through weak references. If either has been
 * collected before the work runs, the result is an empty list. After a successful delivery both
 * references are cleared.
 */
package com.bridazo.cleaner.screen.common

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.AsyncTask

import com.bridazo.cleaner.model.App

import java.lang.ref.WeakReference

class SearchAppTask(searchAppListener: SearchAppListener, packageManager: PackageManager, private val isIncludeSystem: Boolean) :
    AsyncTask<Void, Void, ArrayList<App>>() {

    private val searchAppListener: WeakReference<SearchAppListener> = WeakReference(searchAppListener)
    private val pmRef = WeakReference(packageManager)

    override fun doInBackground(vararg params: Void?): ArrayList<App> {
        val apps = ArrayList<App>()
        // Both references must still be alive; otherwise the task does no lookup and returns the
        // empty list.
        if (this.searchAppListener.get() != null && pmRef.get() != null) {
            val pm = pmRef.get()!!
            val mIntent = Intent(Intent.ACTION_MAIN)
            mIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // The query returns one entry per launcher activity, so an app with two launcher
            // activities is added twice.
            for (info in pm.queryIntentActivities(mIntent, PackageManager.GET_RESOLVED_FILTER)) {
                val ai = info.activityInfo.applicationInfo
                if (ai != null) {
                    // An app with FLAG_SYSTEM set is kept only when isIncludeSystem is true; any
                    // other app is always kept.
                    if (isIncludeSystem || ai.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                        // Skip launcher (home screen) apps
                        if (info.filter != null) {
                            if (info.filter.hasCategory(Intent.CATEGORY_HOME)) {
                                continue
                            }
                        }
                        val app = App(ai.loadLabel(pm).toString(), ai, true)
                        apps.add(app)
                    }
                }
            }
            // Uses plain String.compareTo, which is case-sensitive, so "Zoo" sorts before "apple".
            apps.sortWith(Comparator<App> { o1, o2 -> o1.name.compareTo(o2.name) })
        }
        return apps
    }

    override fun onPostExecute(apps: ArrayList<App>) {
        super.onPostExecute(apps)
        // If the listener is already gone, the list is dropped and neither reference is cleared.
        searchAppListener.get()?.let {
            it.onFinishSearchApp(apps)
            searchAppListener.clear()
            pmRef.clear()
        }
    }

}
