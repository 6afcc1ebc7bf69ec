/*
 * Shows a one-button alert that reports a failed license request, with the error text read back
 * from the fragment arguments each time the dialog is built.
 */
package com.lordera.ui.widget.license

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

class LicenseErrorDialog() : DialogFragment() {
    // Kept in the arguments, so the dialog that the system recreates shows the same error
    constructor(errorMsg: String) : this() {
        arguments = bundleOf("errorMsg" to errorMsg)
    }

    /**
     * requireArguments throws if no arguments were set, as with the bare constructor; a bundle
     * without the key gives null, shown as "null".
     */
    val errorMsg get() = requireArguments().getString("errorMsg")

    override fun onDestroyView() { super.onDestroyView() }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the fragment is not attached to an activity.
        activity?.let {
            val builder =  AlertDialog.Builder(requireActivity())
            builder.setTitle("License entry failed")
            builder.setMessage("License service request failed: $errorMsg. Please try again.")

            // Close only dismisses the dialog.
            builder.setPositiveButton("Close") { _, _ -> }
            return builder.create()
        }

        throw IllegalStateException("Null activity")
    }
}
