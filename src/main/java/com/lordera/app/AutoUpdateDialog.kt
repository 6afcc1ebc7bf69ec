/*
 * Shows an update offer built from the UpdateInfo kept in the fragment arguments, listing the
 * current version, the new version and the size in megabytes. Choosing Update reports
 * DownloadStatus.Started to AutoUpdater, while Cancel runs an empty handler and the dialog simply
 * closes.
 */
package com.lordera.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import lordera.std.airhudio.AutoUpdater
import lordera.std.airhudio.DownloadStatus
import lordera.std.airhudio.UpdateInfo
import lordera.std.logging.LoggerFactory
import com.lordera.airhud.dji.m2.R

class AutoUpdateDialog() : DialogFragment() {
    // The offer is kept in the arguments, so the dialog that the system recreates shows it again
    constructor(info: UpdateInfo) : this() {
        arguments = bundleOf("info" to info)
    }

    /**
     * Read from the arguments on each access. requireArguments throws if the no-argument
     * constructor was used and nothing set arguments.
     */
    val info get() = requireArguments().getSerializable("info") as UpdateInfo

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the fragment is not attached to an activity.
        return activity?.let {
            createUpdateDialog()
        } ?: throw IllegalStateException("Null activity")
    }

    private val logger by lazy {
        LoggerFactory.getLogger{}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun createUpdateDialog() : AlertDialog {

        val inflater = requireActivity().layoutInflater;
        val dialog = AlertDialog.Builder(activity)
            .setView(inflater.inflate(R.layout.dialog_autoupdate, null))

        dialog.setTitle("New update available")

        val current = info.currentVersion
        val updateVersion = info.newVersion
        // Divides by one million, so a size of 12345678 gives "12.35". The format follows the
        // default locale, so some locales show a decimal comma.
        val updateSize = String.format("%.2f", info.size / 1E6)

        dialog.setMessage(
            Html.fromHtml("""
                <p>Current version: $current</p>
                <p>New version: $updateVersion</p>
                <p>Update size: $updateSize MB</p>
                """
            )
        )
        dialog.setPositiveButton("Update") { dialoginterface: DialogInterface, i: Int -> onUpdateClicked(dialoginterface,i) }
        dialog.setNegativeButton("Cancel") { dialoginterface: DialogInterface, i: Int -> onCancelClicked(dialoginterface,i) }

        val created = dialog.create()
        // Touching outside does not dismiss the dialog, so the user has to pick a button or press
        // back.
        created.setCanceledOnTouchOutside(false)
        return created
    }

    private fun onUpdateClicked(di: DialogInterface, i: Int) {
        AutoUpdater.updateStatus(DownloadStatus.Started)
    }

    private fun onCancelClicked(di: DialogInterface, i: Int) {

    }
}
