/*
 * Dialog that shows a rotating detection icon with a scan button and a close button, and reports a
 * scan request to its host activity. onAttach requires the host to implement OnDialogListener and
 * keeps it until onDetach. onClick calls the listener only for the scan button and dismisses the
 * dialog on every click.
 */
package com.bridazo.cleaner.screen.antivirus

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

class AntivirusDialog : DialogFragment(), View.OnClickListener {

    /**
     * Held only between onAttach and onDetach, so onClick relies on the dialog being attached.
     */
    private var listener: OnDialogListener? = null

    companion object {
        val TAG: String = AntivirusDialog::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the XML root's layout params are not resolved against a
        // container.
        return inflater.inflate(R.layout.dialog_antivirus, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_center)
        // The animation runs for as long as the dialog view is shown.
        requireView().findViewById<ImageView>(R.id.ivDetect).startAnimation(rotateAnimation)
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnScan).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("AntivirusDialog Screen")
    }

    /**
     * Close has no branch of its own; it reaches dismiss the same way the scan button does.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnScan -> listener!!.onScanClick()
        }
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails at attach time, not at the first
        // click.
        if (context is OnDialogListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnDialogListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnDialogListener {
        fun onScanClick()
    }
}
