/*
 * Scans storage for three kinds of reclaimable data: per-app cache folders, .apk archives and .log
 * files. It shows running totals while scanning, then lists the results and deletes what is
 * selected. onCreate starts two background tasks whose progress callbacks update cacheSize,
 * apkSize and tempSize and refresh the labels. Each task's completion callback stores its group or
 * groups and calls checkAllSearchFinished. That method builds the list only once all three group
 * fields are set. The clean button calls remove, which collects checked children, hands their
 * paths to a plain thread for deletion and opens FinishActivity right away without waiting for
 * that thread.
 */
package com.bridazo.cleaner.screen.clean

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.ChildItem
import com.bridazo.cleaner.model.GroupItem
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.common.Common
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.MemoryUtils

import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements ExpandableListener so that group events reported by the adapter toggle expansion in
 * the list view.
 */
class CleanActivity : BaseActivity(), ExpandableAdapter.ExpandableListener {

    /**
     * Each field is set by a finish callback; null means that part of the search has not delivered
     * yet, and checkAllSearchFinished relies on this.
     */
    private var groupItemTemp: GroupItem? = null
    private var groupItemApk: GroupItem? = null
    private var groupItemCache: GroupItem? = null

    /**
     * Latest cumulative byte counts from progress updates; updateAll adds the three together for
     * the headline figure.
     */
    private var tempSize: Long = 0
    private var apkSize: Long = 0
    private var cacheSize: Long = 0

    /**
     * Built in checkAllSearchFinished and walked by remove, so the clean button relies on it
     * having been filled.
     */
    private var groupItemList: ArrayList<GroupItem>? = null

    companion object {

        /**
         * Holds the activity only through a WeakReference so the task does not keep a destroyed
         * activity alive; if the activity is gone, each callback does nothing and the result is
         * null.
         */
        class SearchAppCacheTask : AsyncTask<Void?, Long?, GroupItem?> {
            private var activityRef: WeakReference<CleanActivity>? = null

            /**
             * With this constructor activityRef stays null, so getAppCacheList returns null and
             * progress and result are dropped.
             */
            constructor() : super() {
                // empty
            }

            constructor(cleanActivity: CleanActivity) : super() {
                activityRef = WeakReference(cleanActivity)
            }

            override fun onPreExecute() {
                super.onPreExecute()
            }

            override fun onProgressUpdate(vararg values: Long?) {
                super.onProgressUpdate(*values)
                // Several published values may arrive in one call; only the last is used because
                // each value is a running total and the last is the largest.
                activityRef?.get()?.updateSearchAppCache(values[values.size - 1]!!)
            }

            override fun doInBackground(vararg params: Void?): GroupItem? {
                return getAppCacheList()
            }

            override fun onPostExecute(result: GroupItem?) {
                super.onPostExecute(result)
                activityRef?.get()?.finishSearchAppCache(result)
                activityRef?.clear()
            }

            private fun getAppCacheList(): GroupItem? {
                return activityRef?.get()?.let { cleanActivity ->
                    val nameCache = cleanActivity.getString(R.string.clean_cache)
                    val child: ArrayList<ChildItem> = ArrayList()
                    val group = GroupItem(nameCache, 0L, child)
                    val pm: PackageManager = cleanActivity.packageManager

                    @SuppressLint("QueryPermissionsNeeded") val applications =
                        pm.getInstalledApplications(PackageManager.GET_META_DATA)

                    if (cleanActivity.externalCacheDir != null) {

                        // externalCacheDir is this app's "<package>/cache" folder, so going up two
                        // levels gives the directory that holds every package's folder; each app's
                        // cache path below is built as a sibling under it.
                        val parentPath = cleanActivity.externalCacheDir!!.parentFile!!.parent

                        for (info in applications) {
                            if (info == null) {
                                continue
                            }

                            val appCacheFile = parentPath + "/" + info.packageName + "/cache/"
                            val fileCacheApp = File(appCacheFile)
                            // Packages without a cache folder at that path are skipped.
                            if (!fileCacheApp.exists()) {
                                continue
                            }

                            val appName = info.loadLabel(pm).toString()
                            val childApp = ChildItem(appName, appCacheFile, 0L, info, 0, true)
                            // The size starts at 0L and fillSize adds every file beneath the
                            // folder into it.
                            fillSize(fileCacheApp, childApp)
                            // Only non-empty caches are listed; the group total grows and is
                            // published so the screen shows a running sum.
                            if (childApp.fileSize > 0L) {
                                group.childItemList!!.add(childApp)
                                group.fileSize += childApp.fileSize
                                publishProgress(group.fileSize)
                            }
                        }
                    }
                    // If externalCacheDir is null, the group is still returned, empty and with
                    // size 0.
                    return group
                }
            }

            /**
             * Recursive depth-first sum of the lengths of regular files; orEmpty turns a null
             * listFiles result, such as from an unreadable directory, into no entries.
             */
            private fun fillSize(parentDir: File, childItem: ChildItem) {
                for (file in parentDir.listFiles().orEmpty()) {
                    if (file.isDirectory) {
                        fillSize(file, childItem)
                    } else {
                        childItem.fileSize += file.length()
                    }
                }
            }
        }

        /**
         * Walks all of external storage once. APK archives go to group index 0 and .log files to
         * index 1. Each progress pair carries isApk first and that group's cumulative size second.
         */
        class SearchFileTask : AsyncTask<Void?, Pair<Boolean, Long>?, Array<GroupItem>?> {

            private var activityRef: WeakReference<CleanActivity>? = null

            constructor() : super() {
                // empty
            }

            constructor(cleanActivity: CleanActivity) : super() {
                activityRef = WeakReference(cleanActivity)
            }

            override fun onProgressUpdate(vararg values: Pair<Boolean, Long>?) {
                super.onProgressUpdate(*values)
                // Unpacks the last pair into updateSearchFile(size, isApk).
                activityRef?.get()?.updateSearchFile(values[values.size - 1]!!.second, values[values.size - 1]!!.first)
            }

            override fun doInBackground(vararg params: Void?): Array<GroupItem>? {
                return activityRef?.get()?.let { cleanActivity ->
                    val apkList: ArrayList<ChildItem> = ArrayList()
                    val tempList: ArrayList<ChildItem> = ArrayList()
                    val nameApks = cleanActivity.getString(R.string.clean_apk)
                    val groupApk = GroupItem(nameApks, 0L, apkList)
                    val nameTemp = cleanActivity.getString(R.string.clean_temp)
                    val groupTemp = GroupItem(nameTemp, 0L, tempList)
                    val pm = cleanActivity.packageManager
                    // The order is a contract: fillChildItemLists writes apk items to [0] and log
                    // items to [1], and finishSearchFile reads them the same way.
                    val groups = arrayOf(groupApk, groupTemp)

                    val path = Environment.getExternalStorageDirectory()
                    fillChildItemLists(pm, path, groups)
                    return groups
                }
            }

            override fun onPostExecute(result: Array<GroupItem>?) {
                super.onPostExecute(result)
                activityRef?.get()?.finishSearchFile(result)
                activityRef?.clear()
            }

            private fun fillChildItemLists(
                packageManager: PackageManager, parentDir: File, groups: Array<GroupItem>
            ) {
                for (file in parentDir.listFiles().orEmpty()) {
                    if (file.isDirectory) {
                        fillChildItemLists(packageManager, file, groups)
                    } else {
                        val name = file.name
                        if (name.endsWith(".apk")) {
                            val apk = file.absolutePath
                            val size = file.length()
                            // If the archive cannot be parsed into package info, the file is
                            // neither listed nor counted.
                            @Suppress("DEPRECATION") val packageInfo = packageManager.getPackageArchiveInfo(apk, 0)
                            val applicationInfo = packageInfo?.applicationInfo
                            if (applicationInfo != null) {
                                val item = ChildItem(name, apk, size, applicationInfo, 0, true)
                                groups[0].childItemList!!.add(item)
                                groups[0].fileSize += size
                                publishProgress(Pair(true, groups[0].fileSize))
                            }
                        } else if (name.endsWith(".log")) {
                            val temp = file.absolutePath
                            val size = file.length()
                            val item = ChildItem(name, temp, size, null, 0, true)
                            groups[1].childItemList!!.add(item)
                            groups[1].fileSize += size
                            publishProgress(Pair(false, groups[1].fileSize))
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles based on the state the adapter reports: an expanded group is collapsed, a collapsed
     * one expanded.
     */
    override fun expandGroupEvent(groupPosition: Int, isExpanded: Boolean) {
        if (isExpanded) {
            this@CleanActivity.findViewById<ExpandableListView>(R.id.elv).collapseGroup(groupPosition)
        } else {
            this@CleanActivity.findViewById<ExpandableListView>(R.id.elv).expandGroup(groupPosition)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnClean).setOnClickListener {
            remove()
        }

        // execute() uses AsyncTask's default serial executor, so the storage walk starts after the
        // cache scan ends; checkAllSearchFinished waits for all three groups whichever finishes
        // last.
        SearchAppCacheTask(this).execute()
        SearchFileTask(this).execute()

        Common.startPulseAnimation(
            findViewById(R.id.ivRingSmall),
            findViewById(R.id.ivRingLight),
            findViewById(R.id.ivRingBig)
        )
    }

    private fun updateAll() {
        // The split assumes the text ends in a space plus a two-character unit: for "12.3 MB"
        // (length 7), index is 4, giving "12.3" and "MB".
        val size = MemoryUtils.humanReadableByteCount(cacheSize + apkSize + tempSize, true)
        val index = size.length - 3
        findViewById<TextView>(R.id.tvSize).text = size.substring(0, index)
        findViewById<TextView>(R.id.tvSizeMeasure).text = size.substring(index + 1, size.length)
    }

    /**
     * Runs on the main thread via onProgressUpdate, so views can be touched directly.
     */
    private fun updateSearchAppCache(cumulativeCacheSize: Long) {
        cacheSize = cumulativeCacheSize
        findViewById<TextView>(R.id.tvCache).text = MemoryUtils.humanReadableByteCount(cacheSize, true)
        updateAll()
    }

    private fun finishSearchAppCache(group: GroupItem?) {
        if (group == null) {
            finish()
        }
        groupItemCache = group
        checkAllSearchFinished()
    }

    /**
     * isApk selects which counter and label receive the running total.
     */
    private fun updateSearchFile(
        cumulativeFileSize: Long, isApk: Boolean
    ) {
        if (isApk) {
            apkSize = cumulativeFileSize
            findViewById<TextView>(R.id.tvApk).text = MemoryUtils.humanReadableByteCount(apkSize, true)
        } else {
            tempSize = cumulativeFileSize
            findViewById<TextView>(R.id.tvTemp).text = MemoryUtils.humanReadableByteCount(tempSize, true)
        }
        updateAll()
    }

    private fun finishSearchFile(groups: Array<GroupItem>?) {
        if (groups == null) {
            finish()
        }
        // Index 0 is the apk group and 1 the log group, matching the array built in
        // SearchFileTask.
        groupItemApk = groups!![0]
        groupItemTemp = groups[1]
        checkAllSearchFinished()
    }

    private fun checkAllSearchFinished() {
        // Returns until both tasks have delivered; the second completion builds the result screen.
        if (groupItemApk == null || groupItemCache == null || groupItemTemp == null) {
            return
        }

        // set result
        findViewById<RelativeLayout>(R.id.rlSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llClean).visibility = View.VISIBLE

        // fill list for adapter
        groupItemList = ArrayList(3)

        // Each group is replaced by a sorted copy, largest files first.
        groupItemTemp!!.childItemList = groupItemTemp!!.childItemList!!.sortedByDescending {
            it.fileSize
        }.toMutableList()
        groupItemApk!!.childItemList = groupItemApk!!.childItemList!!.sortedByDescending {
            it.fileSize
        }.toMutableList()
        groupItemCache!!.childItemList = groupItemCache!!.childItemList!!.sortedByDescending {
            it.fileSize
        }.toMutableList()

        // This order sets the group positions in the list: cache 0, apk 1, temp 2.
        groupItemList!!.add(groupItemCache!!)
        groupItemList!!.add(groupItemApk!!)
        groupItemList!!.add(groupItemTemp!!)

        val cumulativeFileSize: Long = groupItemTemp!!.fileSize + groupItemApk!!.fileSize + groupItemCache!!.fileSize
        // With nothing found, FinishActivity is opened with an empty message.
        if (cumulativeFileSize == 0L) {
            startActivity(FinishActivity.makeIntent(this, "", FinishActivity.CLEAN))
            finish()
        }

        // set size
        val size = MemoryUtils.humanReadableByteCount(cumulativeFileSize, true)
        // Same number and unit split as updateAll, for the result view.
        val index = size.length - 3
        findViewById<TextView>(R.id.tvSize2).text = size.substring(0, index)
        findViewById<TextView>(R.id.tvSizeMeasure2).text = size.substring(index + 1, size.length)

        // set adapter
        val adapter = ExpandableAdapter(this, this, groupItemList!!)
        findViewById<ExpandableListView>(R.id.elv).setAdapter(adapter)
    }

    /**
     * Sums only checked children across all groups, so the reported size is what was selected, not
     * what deletion actually freed.
     */
    private fun remove() {
        val listToClear = ArrayList<String>()
        var spaceCleared = 0L

        for (i in groupItemList!!) {
            for (j in i.childItemList!!) {
                if (j.isChecked) {
                    listToClear.add(j.filePath)
                    spaceCleared += j.fileSize
                }
            }
        }

        // Deletion runs on a background thread, so the finish screen opens before it completes.
        launchClean(listToClear)

        var text = ""
        // With nothing selected the message stays empty, the same as the nothing-found case.
        if (spaceCleared > 0) {
            val clearedSize = MemoryUtils.humanReadableByteCount(spaceCleared, true)
            text = "$clearedSize ${getString(R.string.finish_junk_cleared)}"
        }
        startActivity(FinishActivity.makeIntent(this, text, FinishActivity.CLEAN))
        finish()
    }

    /**
     * A failure on one path is caught, so the remaining paths are still attempted.
     */
    private fun launchClean(listToClear: ArrayList<String>) {
        Thread {
            for (child in listToClear) {
                val file = File(child)
                // Paths already gone by now are skipped.
                if (file.exists()) {
                    try {
                        deleteRecursive(file)
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
        }.start()
    }

    /**
     * Deletes children before their directory, since File.delete does not remove a non-empty
     * directory; results of delete() are not checked.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) deleteRecursive(child)
        }
        fileOrDirectory.delete()
    }

}
