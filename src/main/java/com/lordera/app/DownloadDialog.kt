/*
 * Shows a progress dialog for an update download that is driven by the shared UpdateDownloader
 * state. onCreateDialog first checks that an activity is attached and then builds the dialog. The
 * dialog observes the downloader's state and passes each update, together with the status text and
 * progress bar, to ProgressObserver. The Abort button only reports an Aborted status back to the
 * downloader.
 */
package com.lordera.app

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import lordera.std.airhudio.DownloadStatus
import lordera.std.airhudio.UpdateDownloader
import lordera.std.logging.LoggerFactory
import com.lordera.airhud.dji.m2.R

class DownloadDialog: DialogFragment() {

    private val logger by lazy { LoggerFactory.logger {} }

    private fun createAutoUpdateDialog(): AlertDialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_download, null)
        val statusView = view.findViewById<TextView>(R.id.download_status)
        val progressBar = view.findViewById<ProgressBar>(R.id.download_progress)
        // The fragment is the lifecycle owner, so the observation is tied to this fragment's
        // lifecycle.
        UpdateDownloader.instance.downloadState().observe(this, ProgressObserver(statusView, progressBar))
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setTitle("Downloading update")
        builder.setNegativeButton("Abort") { _, _ ->
            UpdateDownloader.instance.updateStatus(DownloadStatus.Aborted)
        }
        return builder.create().apply {
            // Touches outside do not close the dialog; Abort does, after reporting the abort.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws with its own message when the fragment is not attached.
        activity?: throw IllegalStateException("Null activity")
        return createAutoUpdateDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
