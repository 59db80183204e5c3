/*
 * A dialog with no title and three buttons: close, rate and cancel. Only a tap on rate is passed
 * to the host. The host is bound in onAttach and must implement OnDialogListener. Every button
 * tap, rate included, dismisses the dialog afterwards.
 */
package com.bridazo.cleaner.screen.rate

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

class RateDialog : DialogFragment(), View.OnClickListener {
    private var listener: OnDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_rate, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRate).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("RateDialog Screen")
    }

    /**
     * All three buttons share this handler. The listener is non-null here because it is set in
     * onAttach and cleared only in onDetach.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.btnRate)
            listener!!.onRateClick()

        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement OnDialogListener fails right away with a
        // RuntimeException, rather than later on a rate tap.
        if (context is OnDialogListener) {
            listener = context
        } else
            throw RuntimeException("$context must implement OnDialogListener")
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    interface OnDialogListener {
        fun onRateClick();
    }


    companion object {
        /**
         * Holds the simple class name, "RateDialog".
         */
        val TAG: String = RateDialog::class.java.simpleName
    }
}
