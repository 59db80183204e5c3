/*
 * Shows a dialog with a close icon and an enable button, and passes the enable choice to its host.
 * The host must implement OnDialogListener: onAttach enforces this and keeps the reference, and
 * onDetach drops it. A tap on btnEnable notifies the host and records the current time in
 * BaseActivity.lastReopenLaunchTime. Every click, including one on ivClose, dismisses the dialog.
 */
package com.bridazo.cleaner.screen.clear_notification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.utils.YandexHelper

class ClearNotificationWarningDialog : DialogFragment(), View.OnClickListener {

    private var listener: OnDialogListener? = null

    companion object {
        val TAG: String = ClearNotificationWarningDialog::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_clear_notif_warning, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnEnable).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("ClearNotificationWarningDialog Screen")
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btnEnable) {
            // listener is set in onAttach and only cleared in onDetach, so it holds the host while
            // the dialog's view is receiving clicks.
            listener!!.onClearNotificationEnableDialogClick()
            // The time is stored as milliseconds since the epoch.
            BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()
        }
        dismiss()
    }

    interface OnDialogListener {
        fun onClearNotificationEnableDialogClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, attaching fails at once with a
        // RuntimeException instead of failing later at the first click.
        if (context !is OnDialogListener) {
            throw RuntimeException(
                context.toString()
                        + " must implement OnDialogListener"
            )
        }
        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
