/*
 * Shows a dialog fragment that plays a looping video from the app's raw resources, with a close
 * button and a block button. The host activity must implement OnDialogListener; onAttach enforces
 * this by throwing, and the listener is held only from attach to detach. Pressing block calls
 * onLockAppClick, and then the dialog dismisses itself.
 */
package com.bridazo.cleaner.screen.lock

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

import kotlinx.android.synthetic.main.dialog_lock_app.*

class LockDialog : DialogFragment(), View.OnClickListener {

    companion object {
        val TAG: String = LockDialog::class.java.simpleName
    }

    private var listener: OnDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_lock_app, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoView.setZOrderOnTop(true)
        // Seeking back to 0 and starting again on completion makes the clip loop until onStop
        // stops playback.
        videoView.setVideoURI(Uri.parse("android.resource://${context!!.packageName}/raw/block_app"))
        videoView.setOnCompletionListener {
            videoView.seekTo(0)
            videoView.start()
        }
        ivClose.setOnClickListener(this)
        btnBlock.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("LockDialog Screen")
        videoView.start()
    }

    override fun onPause() {
        super.onPause()
        // Below Android N the video pauses in onPause. On N and later it keeps playing while the
        // dialog is paused but still visible, and stops only in onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoView.pause()
        }
    }

    override fun onStop() {
        super.onStop()
        videoView.stopPlayback()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnBlock -> {
                listener!!.onLockAppClick()
            }
        }
        // Runs for both ivClose and btnBlock, so either button closes the dialog.
        dismiss()
    }

    interface OnDialogListener {
        fun onLockAppClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is OnDialogListener) {
            throw RuntimeException("$context must implement OnDialogListener")
        }
        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
