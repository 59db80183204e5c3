/*
 * Shows a no-title dialog that warns the lock needs attention and offers an Enable button. The
 * close icon and the Enable button both dismiss the dialog. Enable also first calls the host's
 * onEnableClick and records the time in BaseActivity.lastReopenLaunchTime. The host activity must
 * implement OnDialogListener, otherwise attaching throws.
 */
package com.bridazo.cleaner.screen.lock

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.base.BaseActivity
import com.bridazo.cleaner.screen.utils.YandexHelper

import kotlinx.android.synthetic.main.dialog_lock_warning.view.*

class LockWarningDialog : DialogFragment(), View.OnClickListener {
    private var listener: OnDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the dialog window supplies the container.
        return inflater.inflate(R.layout.dialog_lock_warning, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().ivClose.setOnClickListener(this)
        requireView().btnEnable.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("LockWarningDialog Screen")
    }

    override fun onClick(v: View) {
        // Only btnEnable has an action here; ivClose and any other view fall through to dismiss.
        when (v.id) {
            R.id.btnEnable -> {
                listener!!.onEnableClick()
                // The timestamp is written right after the host has handled the click.
                BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()

            }

        }
        // Reached on every click, so both buttons close the dialog.
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host without OnDialogListener throws at once rather than failing later at
        // listener!!.
        if (context is OnDialogListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnDialogListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnDialogListener {
        fun onEnableClick()
    }

    companion object {
        val TAG = LockWarningDialog::class.java.simpleName
    }
}
