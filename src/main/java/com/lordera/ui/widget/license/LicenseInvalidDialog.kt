/*
 * Shows an alert explaining why a license is invalid, with an HTML message and buttons to close or
 * switch user. onCreateDialog builds the text from the license's reason, and onResume makes its
 * links tappable once the dialog is on screen.
 */
package com.lordera.ui.widget.license

import lordera.std.license.InvalidLicenseReason
import lordera.std.license.InvalidLicense

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.lordera.controller.license.airHudLink
import com.lordera.controller.license.arWarning
import com.lordera.controller.license.formatRemaining

import java.util.Date

class LicenseInvalidDialog(private val licenseState: InvalidLicense) : DialogFragment() {

    private fun onChangeUserClicked(dialog: DialogInterface, which: Int): Unit {
        activity?.apply { LicenseLoginDialog().show(supportFragmentManager, "UserLoginDialog") }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder needs an attached activity; without one the fragment fails at once.
        val activity = activity ?: throw IllegalStateException("Null activity")
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("License not valid")

        // The when is used as a value without else, so it compiles only while every
        // InvalidLicenseReason has a branch.
        val statusText = when (licenseState.reason) {
            InvalidLicenseReason.Expired -> "is expired since ${
                formatRemaining(
                    Date(),
                    licenseState.license.expiry
                )
            }"

            InvalidLicenseReason.Suspended -> "is suspended";

            InvalidLicenseReason.Unverifiable -> "has invalid offline key";
        }

        builder.setMessage(
            Html.fromHtml(
                """
                <p>Users '${licenseState.license.licensee}' license is not valid because it $statusText.</p> 
                <p>See $airHudLink for renewing it, or change to user who has valid license.</p>
                <p>$arWarning</p>""".trimIndent()
            )
        )
        // Switching user opens LicenseLoginDialog on the same activity; if the fragment is
        // detached the click does nothing.
        builder.setNegativeButton("Change user", DialogInterface.OnClickListener(::onChangeUserClicked))
        // The empty listener still closes the dialog, because AlertDialog dismisses itself on
        // button clicks.
        builder.setPositiveButton("Close", DialogInterface.OnClickListener({ _: DialogInterface, _: Int ->
        }))

        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        // Done here, not in onCreateDialog, because the message TextView exists only after
        // DialogFragment shows the dialog in onStart; without LinkMovementMethod the HTML link
        // would not react to taps.
        if (dialog is AlertDialog) {
            val tv = dialog.findViewById<TextView>(android.R.id.message)
            tv?.movementMethod = LinkMovementMethod.getInstance()
        }
    }


}
