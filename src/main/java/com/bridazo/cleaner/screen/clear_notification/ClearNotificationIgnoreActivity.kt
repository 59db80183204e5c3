/*
 * Lists the installed apps so the user can exclude some of them from notification clearing, and
 * switches the feature on or off. onCreate injects KeyStorage, restores the switch state and the
 * stored ignore set, then starts SearchAppTask. onFinishSearchApp marks the ignored apps
 * unchecked, sorts the list and shows it. The ignore set is kept in memory in appsIgnore and
 * written back to KeyStorage on each item click and again on back.
 */
package com.bridazo.cleaner.screen.clear_notification

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.App
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.common.AppAdapter
import com.bridazo.cleaner.screen.common.SearchAppListener
import com.bridazo.cleaner.screen.common.SearchAppTask
import com.bridazo.cleaner.screen.utils.YandexHelper

import java.util.ArrayList

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_clear_notification_ignore.*

class ClearNotificationIgnoreActivity : AppCompatActivity(), SearchAppListener,
    AppAdapter.OnItemClick {
    @Inject
    lateinit var keyStorage: KeyStorage

    private val appList = ArrayList<App>()
    // The adapter keeps this same list object, so search results are copied into it rather than
    // assigned.
    private val adapter = AppAdapter(R.layout.item_app2, appList, this)
    private lateinit var appsIgnore: MutableSet<String>

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear_notification_ignore)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        ivBack.setOnClickListener {
            finish()
        }
        // Swallows clicks so the list underneath can't be used while disabled
        viewShadow.setOnClickListener {

        }
        // The screen opens in the stored state
        cbCheck.isChecked = keyStorage.isClearNotifAppsEnable
        viewShadow.visibility = if (cbCheck.isChecked) View.GONE else View.VISIBLE
        cbCheck.setOnCheckedChangeListener { _, isChecked ->
            keyStorage.isClearNotifAppsEnable = isChecked
            if (isChecked) viewShadow.visibility = View.GONE
            else {
                viewShadow.visibility = View.VISIBLE
                // Turning the feature off also sends a local broadcast carrying the extra command
                // "cancel" to any receiver registered for this action.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.security.antivirus.NOTIFICATION_LISTENER_SERVICE").apply {
                    putExtra("command", "cancel")
                })
            }
        }
        // The set is filled before the search starts on the next line, so onFinishSearchApp can
        // rely on it; a null stored set starts out empty.
        appsIgnore =
            keyStorage.appsIgnoreClearNotification?.toMutableSet() ?: mutableSetOf()
        SearchAppTask(this, packageManager, true).execute()
    }

    override fun onItemClick(app: App) {
        val packageName = app.applicationInfo.packageName

        // An unchecked app is added to the ignore set and a checked one is removed, so the set
        // follows the item's current check state; the set is saved right away.
        if (!app.isChecked) {
            appsIgnore.add(packageName)
        } else if (appsIgnore.contains(packageName)) {
            appsIgnore.remove(packageName)
        }
        keyStorage.appsIgnoreClearNotification = appsIgnore
    }

    override fun onBackPressed() {
        keyStorage.appsIgnoreClearNotification = appsIgnore
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("ClearNotifIgnore Screen")
    }

    override fun onFinishSearchApp(arrayList: ArrayList<App>) {
        for (app in arrayList) {
            // This only clears checks: an app that is not in the ignore set keeps whatever
            // isChecked value SearchAppTask gave it.
            if (appsIgnore.contains(app.applicationInfo.packageName)) app.isChecked = false
        }

        // Boolean.compare puts false before true, so ignored (unchecked) apps come first; for
        // example [A true, B false] becomes [B, A].
        arrayList.sortWith(Comparator { o1: App, o2: App ->
            java.lang.Boolean.compare(o1.isChecked, o2.isChecked)
        })

        appList.clear()
        appList.addAll(arrayList)
        adapter.notifyDataSetChanged()

        pbLoading.visibility = View.GONE
        llContent.visibility = View.VISIBLE
    }
}
