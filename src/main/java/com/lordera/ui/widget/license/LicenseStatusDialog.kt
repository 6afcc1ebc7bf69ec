/*
 * Builds a status alert from one LicenseState snapshot. getStatusMessage maps each kind of state
 * to text, and onCreateDialog wraps that text in HTML followed by the licensing link paragraph.
 * The state does not follow later changes to licenseStateFlow while the dialog is open. onResume
 * lets the links in the message respond to taps, and "Change user" hands over to a fresh
 * LicenseLoginDialog.
 */
package com.lordera.ui.widget.license

import lordera.std.license.InvalidCredentials
import lordera.std.license.InvalidLicense
import lordera.std.license.InvalidLicenseReason
import lordera.std.license.LicenseError
import lordera.std.license.LicenseState
import lordera.std.license.LicenseUnknown
import lordera.std.license.NoLicense
import lordera.std.license.UserInfoNeeded
import lordera.std.license.ValidLicense
import lordera.std.license.licenseStateFlow

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.lordera.controller.license.airHudLink
import com.lordera.controller.license.arWarning
import com.lordera.controller.license.formatRemaining

import java.util.Date

/**
 * Shows the given license state as an HTML message followed by licensing info; "Change user" opens
 * LicenseLoginDialog over the same activity. A dialog that the system recreates shows the state
 * known then.
 */
class LicenseStatusDialog(private val licenseState: LicenseState = licenseStateFlow().value) : DialogFragment() {

    /**
     * Appended after the status text in every state.
     */
    private val licensingInfo: String = """
        <p> Visit $airHudLink for all licensing details.</p>
        """

    private fun getStatusMessage(): String { val c = licenseState
                    // Because this when is an expression with no else, it must cover every
                    // LicenseState kind, so a new kind needs its own branch here.
                    return when (c) {
                        LicenseUnknown -> "License status is not yet known."
                        is UserInfoNeeded -> "User information is needed to get current license."
                        is ValidLicense -> "License is valid for '${c.license.licensee}'. " +
                                "It will expire in ${ formatRemaining(Date(), c.license.expiry) }."
                        is InvalidLicense -> {
                            // Only invalid licenses add the arWarning paragraph and the
                            // change-user hint, and they are returned as HTML paragraphs that go
                            // inside the outer paragraph.
                            val text = when (c.reason) {
                                InvalidLicenseReason.Suspended -> "License for '${c.license.licensee}' has been suspended."
                                InvalidLicenseReason.Expired -> "License for '${c.license.licensee}' has expired since " +
                                        formatRemaining(Date(), c.license.expiry) + "."
                                InvalidLicenseReason.Unverifiable -> "Offline verification for '${c.license.licensee}' failed, retry with internet connection."
                            }
                            """
                <p>$text</p>
                <p>$arWarning</p>
                <p>You can also change user.</p>
                """
                        }
                        is InvalidCredentials ->  "Invalid username or password."
                        is LicenseError -> "Error obtaining license: ${c.message}."
                        is NoLicense -> "There is no license."
                    }
    }

    override fun onDestroyView() { super.onDestroyView() }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        activity?.let {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("License status")
            builder.setMessage(Html.fromHtml("""
                <p>${getStatusMessage()}</p>
                <p>$licensingInfo</p>
                """))

            // Opens a login dialog with no pre-filled user; the status dialog itself is dismissed
            // as usual once the button is pressed.
            builder.setPositiveButton("Change user") { _, _ ->
                activity?.let { act ->
                    LicenseLoginDialog().show(act.supportFragmentManager, "UserLoginDialog")
                }
            }
            builder.setNegativeButton("Close") { _, _ -> }
            
            return builder.create()
        }
        
        // Reached only when no activity is attached, since the builder needs one.
        throw IllegalStateException("Null activity")
    }

    override fun onResume() {
        super.onResume()

        (dialog as? AlertDialog)?.let { d ->
            val messageView = d.findViewById<TextView>(android.R.id.message)
            // Without a LinkMovementMethod, the airHudLink anchors in the message render but do
            // not respond to taps.
            messageView?.movementMethod = LinkMovementMethod.getInstance()
        }
    }

}
