/*
 * Exercises the junk cleaner on files written to Robolectric's external storage: an installed
 * app's cache under the layout DeviceEnvironment provides, an APK registered as a readable
 * archive, one unreadable APK and a log file. The scan starts only after the storage permission
 * result is delivered by hand. The test then checks the grouped sizes, cleans with the APK group
 * unchecked, and looks at FinishActivity and the files on disk. A second test covers an empty
 * scan.
 */
package com.bridazo.cleaner

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.clean.CleanActivity
import com.bridazo.cleaner.screen.clean.CleanFragment
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * DeviceEnvironment puts the game's external cache at Android/data/com.example.game/cache, where
 * file() writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEnvironment::class])
class CleanTest {


    /**
     * Writes size zero bytes under external storage, creating the parent folders first.
     */
    private fun file(path: String, size: Int) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cleanDeletesCheckedJunkAndReportsSize() {
        val phone = Phone()
        val pm = shadowOf(phone.app.packageManager)
        // 4.1 GB of internal storage in 4096-byte blocks, 1.0 GB of it available
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 300_000, 250_000)
        // 3000 bytes, shown as "3.0 kB", so a kB here is 1000 bytes.
        val cache = file("Android/data/com.example.game/cache/img/a.bin", 3000)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.game"; nonLocalizedLabel = "Game" }
        })
        val apk = file("Download/tool.apk", 5000)
        // Registered as an archive, so the package manager can read it and the scan lists it.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = "com.example.tool"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.tool" }
        })
        val broken = file("Download/broken.apk", 900) // not an archive the system can read: not listed
        val log = file("logs/debug.log", 700)

        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java)) as OptimizerActivity
        // Tab 1 holds CleanFragment.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.view.performClick()
        phone.idle()
        val page = main.supportFragmentManager.fragments.first { it is CleanFragment }.requireView()
        // 1,000,000 blocks of 4096 bytes is 4.096 GB; with 250,000 blocks available, 3.072 GB is
        // used, which is 75 percent.
        assertEquals("3.1 GB/4.1 GB", page.text(R.id.tvUsing))
        assertEquals("75", page.text(R.id.tvPercent))

        // Clean asks for the storage permission first; the scan starts once it is granted.
        page.findViewById<View>(R.id.btnClean).performClick()
        phone.idle()
        // Nothing delivers the answer here, so the test grants the permission and calls
        // onRequestPermissionsResult itself.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertTrue(phone.front is OptimizerActivity)
        shadowOf(phone.app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        phone.idle()
        val clean = phone.front as CleanActivity
        // The scan runs off the main thread; this waits, up to 100 passes, for the search panel to
        // be GONE.
        repeat(100) { if (clean.findViewById<View>(R.id.rlSearch).visibility != View.GONE) { Thread.sleep(50); phone.run(1) } }

        val list = clean.findViewById<ExpandableListView>(R.id.elv)
        val rows = (0 until list.childCount).map { list.getChildAt(it).run { text(R.id.tvTitle) + " " + text(R.id.tvValue) } }
        assertEquals(listOf("Cache files 3.0 kB", "APK files 5.0 kB", "Temporary files 0.7 kB"), rows)
        // 3000 + 5000 + 700 bytes make 8.7 kB.
        assertEquals("8.7 kB", clean.window.decorView.run { text(R.id.tvSize2) + " " + text(R.id.tvSizeMeasure2) })

        // Unchecking the APK group keeps its files.
        list.getChildAt(1).findViewById<View>(R.id.cbCheck).performClick()
        clean.findViewById<View>(R.id.btnClean).performClick()
        phone.idle()
        // Without the APK group, 3000 + 700 bytes make 3.7 kB.
        assertEquals("3.7 kB of junk cleared", (phone.front as FinishActivity).window.decorView.text(R.id.tvStatus))
        // Deletion runs off the main thread; this waits up to about 2 seconds.
        repeat(40) { if (cache.exists() || log.exists()) Thread.sleep(50) }
        // The unreadable APK was never listed, so it stays, as does the unchecked tool.apk.
        assertEquals(listOf(false, false, true, true), listOf(cache, log, apk, broken).map { it.exists() })
    }

    @Test
    fun nothingFoundGoesStraightToFinish() {
        val phone = Phone()
        // Granted beforehand, so CleanActivity scans at once; empty storage leads straight to
        // FinishActivity with an empty status.
        shadowOf(phone.app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        phone.open(Intent(phone.app, CleanActivity::class.java))
        repeat(100) { if (phone.front is CleanActivity) { Thread.sleep(50); phone.run(1) } }
        assertEquals("", (phone.front as FinishActivity).window.decorView.text(R.id.tvStatus))
    }
}
