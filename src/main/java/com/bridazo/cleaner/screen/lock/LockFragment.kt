/*
 * Lists installed apps so the user can choose which ones to lock, saves the chosen package names
 * in KeyStorage and starts LockService. onCreate injects KeyStorage and copies the stored set;
 * onViewCreated runs SearchAppTask when no list is held yet. onFinishSearchApp then marks each
 * app, sorts the list, trims the stored set to apps still found and saves it. Each item click
 * edits that same set, saves it and broadcasts "PREF_CHANGE". The hosting activity must implement
 * OnFragmentListener, which handles creating a key and the usage-access warning.
 */
package com.bridazo.cleaner.screen.lock

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.App
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.common.AppAdapter
import com.bridazo.cleaner.screen.common.SearchAppListener
import com.bridazo.cleaner.screen.common.SearchAppTask
import com.bridazo.cleaner.screen.utils.SystemUtils
import com.bridazo.cleaner.service.LockService

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_lock.view.*

class LockFragment : Fragment(), SearchAppListener, AppAdapter.OnItemClick {
    // Set by the component injection in onCreate, so it cannot be read before onCreate runs.
    @Inject
    lateinit var keyStorage: KeyStorage

    private val appList = ArrayList<App>()
    // The adapter is given appList itself, so the list is changed in place and then announced with
    // notifyDataSetChanged.
    private val adapter = AppAdapter(R.layout.item_lock_app, appList, this)

    // Null when storage holds no set. In that case onFinishSearchApp checks every app and replaces
    // this with all found packages.
    private var appsLocked: MutableSet<String>? = null
    private var listener: OnFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        (requireContext().applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)

        // toMutableSet makes a separate set, so item clicks can add and remove names before the
        // whole set is saved back.
        appsLocked = keyStorage.appsLocked?.toMutableSet()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_lock, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        requireView().recyclerView.adapter = adapter

        // appList lives as long as the fragment instance does. When the view is rebuilt from the
        // back stack, the scan is skipped and the held list is shown at once.
        if (appList.isEmpty()) {
            SearchAppTask(this, requireActivity().packageManager, false).execute()
        } else {
            requireView().flLoading.visibility = View.GONE
            requireView().btnBlock.visibility = View.VISIBLE
            requireView().llContent.visibility = View.VISIBLE
        }

        // Runs after the branch above, so an active lock hides the button even when the else
        // branch just showed it.
        if (isLockActive()) requireView().btnBlock.visibility = View.GONE

        requireView().btnBlock.setOnClickListener {
            keyStorage.isLockEnabled = true
            // Without a key, the only step is creating one; the service starts on a later click.
            if (TextUtils.isEmpty(keyStorage.keyLock)) {
                listener!!.showCreateLockActivity()
            } else {
                // The warning screen opens only if usage access is missing and a settings screen
                // for it exists. Otherwise the service is started even without the permission.
                if (!SystemUtils.isStatAccessPermissionSet(requireContext())) {
                    if (SystemUtils.hasUsageAccessSettings(requireContext())) {
                        listener!!.onOpenWarningScreen()
                        return@setOnClickListener
                    }
                }

                keyStorage.isLockEnabled = true

                // From Android O on, startForegroundService is needed to start the service, and
                // the service must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requireContext().startForegroundService(Intent(requireContext(), LockService::class.java))
                } else {
                    requireContext().startService(Intent(requireContext(), LockService::class.java))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (isLockActive()) {
            requireView().btnBlock.visibility = View.GONE

            // Restarts the service whenever the lock counts as active but LockService.LAUNCHED
            // says it is not running, for example after returning from the permission settings.
            if (!LockService.LAUNCHED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requireContext().startForegroundService(Intent(requireContext(), LockService::class.java))
                } else {
                    requireContext().startService(Intent(requireContext(), LockService::class.java))
                }
            }
        }
    }

    // False while the usage-stats permission is missing and SystemUtils.hasUsageAccessSettings holds;
    // otherwise true only with a non-empty key and lock enabled.
    private fun isLockActive(): Boolean {
        if (!SystemUtils.isStatAccessPermissionSet(requireContext())) {
            if (SystemUtils.hasUsageAccessSettings(requireContext())) return false
        }

        return !TextUtils.isEmpty(keyStorage.keyLock) && keyStorage.isLockEnabled
    }

    override fun onItemClick(app: App) {
        val packageName = app.applicationInfo.packageName

        // app.isChecked is read as the state to store for this package.
        if (app.isChecked) {
            appsLocked!!.add(packageName)
        } else {
            if (appsLocked!!.contains(packageName)) {
                appsLocked!!.remove(packageName)
            }
        }

        // The whole set is written back on each click, and "PREF_CHANGE" is broadcast, the same
        // action LockPreferenceActivity sends.
        keyStorage.appsLocked = appsLocked

        val intent = Intent("PREF_CHANGE")
        activity?.sendBroadcast(intent)
    }


    override fun onFinishSearchApp(arrayList: ArrayList<App>) {
        // The search can finish after the fragment has been detached; results are then dropped.
        if (context == null) return

        var foundPackages: MutableSet<String> = mutableSetOf()
        val keptPackages: MutableSet<String> = mutableSetOf()

        for (app in arrayList) {
            val packageName = app.applicationInfo.packageName
            foundPackages.add(packageName)

            app.isChecked = appsLocked?.contains(packageName) ?: true

        }
        // Compares o2 to o1, so true sorts before false and checked apps come first: [a(false),
        // b(true)] becomes [b, a].
        arrayList.sortWith(Comparator { o1, o2 -> o2.isChecked.compareTo(o1.isChecked) })

        // Keeps only stored names that were found again. Stored {a, x} with found {a, b} gives
        // {a}.
        appsLocked?.let {

            it.forEach { s ->
                if (foundPackages.contains(s)) keptPackages.add(s)
            }

            foundPackages = keptPackages
        }

        appsLocked = foundPackages

        keyStorage.appsLocked = appsLocked

        appList.clear()
        appList.addAll(arrayList)
        adapter.notifyDataSetChanged()
        // The view may be gone (fragment on the back stack); onViewCreated shows the list then.
        if (view?.flLoading != null) {
            requireView().flLoading.visibility = View.GONE
            requireView().llContent.visibility = View.VISIBLE
        }

        // view is null while the fragment has no view, so the button is shown only when there is a
        // view and the lock is not active.
        if (view != null && !isLockActive()) requireView().btnBlock.visibility = View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host without OnFragmentListener throws at once rather than failing later
        // at listener!!.
        if (context is OnFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentListener {
        fun showCreateLockActivity()
        fun onOpenWarningScreen()
    }


}
