/*
 * Shows a video from the app's raw resources that loops, with a close button and a block button.
 * Block reports to the host through OnDialogListener, and either button dismisses the dialog. The
 * host is bound in onAttach and released in onDetach. Playback starts on each resume and restarts
 * from zero on completion. It pauses in onPause only below Android N and is stopped in onStop.
 */
package com.bridazo.cleaner.screen.clear_notification

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import com.bridazo.cleaner.R
import com.bridazo.cleaner.screen.utils.YandexHelper

class ClearNotificationDialog : DialogFragment(), View.OnClickListener {

    private var listener: OnDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root's layout parameters are not resolved against a
        // container.
        return inflater.inflate(R.layout.dialog_lock_notif, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Places the video surface above the dialog window, so the video is not hidden behind the
        // dialog's own background.
        requireView().findViewById<VideoView>(R.id.videoView).setZOrderOnTop(true)
        // An android.resource URI that points at the raw resource notification_block in this app's
        // package.
        requireView().findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse("android.resource://" + context!!.packageName + "/raw/notification_block"))
        // Seeking to zero and starting again on completion makes the video loop for as long as the
        // dialog is shown.
        requireView().findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            requireView().findViewById<VideoView>(R.id.videoView).seekTo(0)
            requireView().findViewById<VideoView>(R.id.videoView).start()
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBlock).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("ClearNotificationDialog Screen")
        requireView().findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onPause() {
        super.onPause()
        // From Android N on, the video keeps playing through onPause and is halted only in onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            requireView().findViewById<VideoView>(R.id.videoView).pause()
        }
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<VideoView>(R.id.videoView).stopPlayback()
    }

    /**
     * Only the block button notifies the listener; both buttons then dismiss.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btnBlock) {
            listener!!.onLockNotifClick()
        }
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host does not implement OnDialogListener, so the non-null
        // assertion in onClick holds while the dialog is attached.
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

    /**
     * This interface must be implemented by activities that contain this
     * dialog to allow an interaction in this dialog to be communicated
     * to the activity.
     */
    interface OnDialogListener {
        fun onLockNotifClick()
    }

    companion object {

        val TAG: String = ClearNotificationDialog::class.java.simpleName
    }
}
