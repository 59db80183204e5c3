/*
 * Shows collected notifications in a checkable list, lets the user clear the checked ones, and
 * hides the list behind an enable panel until the feature is allowed. The host activity is stored
 * in onAttach, and dependencies are injected in onCreate. onViewCreated wires the adapter, buttons
 * and select-all box, then loadData fills the list. The adapter calls back into setCheckedCount
 * and onClickItem. onResume picks the panel through isClearNotifEnabled, the Enable button either
 * starts NLService or hands off to the host, and Clear removes the checked items and opens
 * FinishActivity.
 */
package com.bridazo.cleaner.screen.clear_notification

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.NotificationItem
import com.bridazo.cleaner.repository.DataRepository
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.screen.utils.YandexHelper
import com.bridazo.cleaner.service.NLService

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

/**
 * The host must implement OnFragmentListener, or onAttach throws. The btnClear branch also casts
 * the host to AppCompatActivity.
 */
class ClearNotificationFragment : Fragment(), NotificationItemAdapter.NotificationItemAdapterListener, View.OnClickListener {

    /**
     * Null until onViewCreated. Every use goes through !!, so this relies on the view having been
     * created.
     */
    private var adapter: NotificationItemAdapter? = null

    @Inject
    lateinit var dataRepository: DataRepository

    @Inject
    lateinit var keyStorage: KeyStorage
    /**
     * Set in onCreate, before onViewCreated passes it to the adapter. onClickItem uses it to
     * resolve launch intents.
     */
    private lateinit var packageManager: PackageManager
    /**
     * Holds the host activity, not the application context. It is set only in onAttach and nulled
     * in onDetach.
     */
    private var mContext: Context? = null
    private var listener: OnFragmentListener? = null
    /**
     * Cleared in onDestroyView so that a pending result cannot touch a destroyed view. It is
     * disposed only in onDestroy, which lets a recreated view add subscriptions again.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Called whenever enabling cannot finish here, for example when notification access is
     * missing.
     */
    interface OnFragmentListener {
        fun onClearNotificationEnableFragmentClick()
    }

    /**
     * Injection runs before super.onCreate so that the injected fields are set before any later
     * callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (context!!.applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        packageManager = context!!.packageManager
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_clear_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = NotificationItemAdapter(packageManager, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<Button>(R.id.btnClear).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnEnable).setOnClickListener(this)
        // Must run after the adapter is assigned, because the subscriber dereferences adapter!!.
        loadData()

        requireView().findViewById<CheckBox>(R.id.cbAll)
                .setOnCheckedChangeListener { _, isChecked ->
            adapter!!.changeAllCheck(isChecked)
        }
    }

    private fun loadData() {
        val disposable = dataRepository.getNotificationItemList()
                .subscribe({ result: List<NotificationItem> ->
                    if (result.isNotEmpty()) {
                        // For a non-empty result the count shown equals the list size. With 4
                        // items the label ends in 4 and Clear is enabled.
                        adapter!!.changeDataSet(result)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
                        setCheckedCount(result.size)
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
                        // An empty result shows tvEmpty and passes 0, which disables Clear.
                        setCheckedCount(0)
                    }
                }, {
                      })
        compositeDisposable.add(disposable)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnEnable -> {
                // The flag is stored before any access check. After the user grants access
                // elsewhere, onResume then finds all three conditions of isClearNotifEnabled true.
                keyStorage.isClearNotifAppsEnable = true
                // An empty set still counts as configured: only null fails the checks below and in
                // isClearNotifEnabled, so this makes notification access the deciding
                // condition.
                if (keyStorage.appsIgnoreClearNotification == null) {
                    keyStorage.appsIgnoreClearNotification = mutableSetOf()
                }
                if (keyStorage.appsIgnoreClearNotification == null) {
                    listener!!.onClearNotificationEnableFragmentClick()
                } else {
                    // Only with notification access is NLService started and the content panel
                    // shown at once. Otherwise the host is asked to handle enabling.
                    if (SystemUtils.isHasAccessToNotification(context!!)) {
                        if (keyStorage.appsIgnoreClearNotification == null){
                            listener!!.onClearNotificationEnableFragmentClick()
                        } else {
                            keyStorage.isClearNotifAppsEnable = true
                            // From Android O onward, startForegroundService is used because the
                            // platform limits starting background services. The service must then
                            // promote itself to the foreground.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mContext!!.startForegroundService(Intent(mContext, NLService::class.java))
                            } else {
                                mContext!!.startService(Intent(mContext, NLService::class.java))
                            }
                            requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.llEnable).visibility = View.GONE
                        }

                    } else {
                        listener!!.onClearNotificationEnableFragmentClick()
                    }
                }
            }
            R.id.btnClear -> {
                // Builds the finish message from the string resource plus the number of checked
                // items, so 3 items gives the label followed by " 3".
                val list = adapter!!.getCheckList()
                val status = "${getString(R.string.finish_lock_count)} ${list.size}"
                dataRepository.removeNotificationItemList(list)

                (mContext!!.applicationContext as Delegate).initAdHelper(
                        R.string.ad_inter_notification3,
                        R.string.ad_inter_notification2,
                        R.string.ad_inter_notification1
                )
                // Removal and ad setup are requested before FinishActivity opens, with
                // CLEAR_NOTIFICATION marking which flow finished.
                startActivity(FinishActivity.makeIntent(mContext!! as AppCompatActivity, status, FinishActivity.CLEAR_NOTIFICATION))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-evaluated on every resume, so returning from the notification access settings
        // switches between the enable panel and the content panel.
        if (isClearNotifEnabled()) {
            requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llEnable).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llEnable).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE
        }
        YandexHelper.reportScreen("ClearNotification Screen")
    }

    override fun onClickItem(notificationItem: NotificationItem) {
        // A package with no launchable activity returns null, and the click then does nothing.
        // Assigning FLAG_ACTIVITY_NEW_TASK replaces any flags the intent already had.
        packageManager
                .getLaunchIntentForPackage(notificationItem.packageName)
                ?.let {
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(it)
                }
    }

    /**
     * Called from loadData and by the adapter. Zero both disables Clear and makes it unclickable.
     * Any other count enables it and updates tvCount, such as the label followed by " 2".
     */
    override fun setCheckedCount(count: Int) {
        if (count == 0) {
            requireView().findViewById<Button>(R.id.btnClear).isEnabled = false
            requireView().findViewById<Button>(R.id.btnClear).isClickable = false
        } else {
            requireView().findViewById<Button>(R.id.btnClear).isEnabled = true
            requireView().findViewById<Button>(R.id.btnClear).isClickable = true
        }
        requireView().findViewById<TextView>(R.id.tvCount).text = "${getString(R.string.clear_notification_count)} $count"
    }

    private fun isClearNotifEnabled(): Boolean {
        // Requires all three conditions: the stored flag, notification access, and a non-null
        // ignore set.
        return ((keyStorage.isClearNotifAppsEnable
                && SystemUtils.isHasAccessToNotification(mContext!!))
                && keyStorage.appsIgnoreClearNotification != null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        compositeDisposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement OnFragmentListener. The
     * same object becomes both mContext and listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentListener) {
            mContext = context
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the references releases the activity. Any later mContext!! or listener!! call
        // would throw.
        mContext = null
        listener = null
    }

    companion object {
        private const val EXTRA_CATEGORY_ID = "category_id"
    }
}
