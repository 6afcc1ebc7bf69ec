/*
 * Collects a user name and license key in an alert and passes both to requestLicense on Send, or
 * exits the app from the negative button. The text watchers on both fields and onResume call
 * updateSendButton, which enables Send only when both trimmed fields are non-empty.
 * createLoginDialog binds the two lateinit fields, so they are set before any watcher or onResume
 * can read them.
 */
package com.lordera.ui.widget.license

import lordera.std.license.UserInfoNeeded
import lordera.std.license.exitApp
import lordera.std.license.requestLicense

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.lordera.airhud.dji.m2.R
import com.lordera.controller.license.airHudLink

/**
 * user only pre-fills the name field; it is not saved in the arguments, so a dialog that the
 * system recreates gets the default null.
 */
class LicenseLoginDialog(val user: UserInfoNeeded? = null) : DialogFragment() {
    lateinit var usernameEditText: EditText
    lateinit var licenseKeyEditText: EditText

    private fun createLoginDialog(): AlertDialog {
        val inflater = requireActivity().layoutInflater
        val builder =  AlertDialog.Builder(requireActivity())

        // The null parent is fine because setView puts the view into the dialog's own container.
        val view = inflater.inflate(R.layout.dialog_license_login, null)
        usernameEditText = view.findViewById(R.id.username)
        licenseKeyEditText = view.findViewById(R.id.license_key)

        if (user != null) {
            usernameEditText.setText(user.username)
        }

        // setText above runs before the watchers are attached, so pre-filling does not trigger
        // updateSendButton.
        usernameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) { updateSendButton() }
        })

        licenseKeyEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) { updateSendButton() }
        })


        builder.setView(view)

        builder.setTitle("License key entry")
        // The Html.fromHtml result holds the link spans that onResume makes tappable.
        builder.setMessage(Html.fromHtml(
            """
            Please enter user name and license key. More information at $airHudLink.
            """.trimIndent()))
        builder.setPositiveButton("Send") { _, _ ->
            requestLicense(usernameEditText.text.toString(), licenseKeyEditText.text.toString())
        }

        // Exits the app instead of only dismissing, so the license prompt is not skipped.
        builder.setNegativeButton(R.string.exit_app) { _, _ -> exitApp() }

        return builder.create().also {
            // Only outside touches are blocked; the back key can still cancel.
            it.setCanceledOnTouchOutside(false)
        }
    }



    /**
     * Does nothing until the dialog exists as an AlertDialog, so early watcher calls are harmless.
     */
    private fun updateSendButton() {
        (dialog as? AlertDialog)?.let { d ->
            d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                usernameEditText.text.toString().trim().isNotEmpty() &&
                        licenseKeyEditText.text.toString().trim().isNotEmpty()
        }
    }

    override fun onDestroyView() { super.onDestroyView() }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        activity?.let {
            return createLoginDialog()
        }

        throw IllegalStateException("Null activity")
    }

    override fun onResume() {
        super.onResume()

        (dialog as? AlertDialog)?.let { d ->

            d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false

            val messageView = d.findViewById<TextView>(android.R.id.message)
            messageView?.movementMethod = LinkMovementMethod.getInstance()

            // The button exists only once the dialog is shown, so it is set here from the current
            // text; e.g. a pre-filled user name with an empty key leaves Send disabled.
            updateSendButton()
        }
    }
}
