/*
 * Turns the stream of license states into dialogs and toasts for the user. The scope handed to
 * onCreateScope by LifecycleSupervisor collects licenseStates(). Login and invalid-license states
 * first close any tracked dialogs and then open new ones. A valid license that expires soon only
 * shows a toast. showDialog and dismissDialogs share the fragments list, and onDestroyed empties
 * it when the supervisor stops.
 */
package com.lordera.controller.license

import lordera.std.license.Checking
import lordera.std.license.InvalidLicense
import lordera.std.license.License
import lordera.std.license.Loading
import lordera.std.license.LoginFailed
import lordera.std.license.LoginRequired
import lordera.std.license.LoginRetry
import lordera.std.license.ValidLicense
import lordera.std.license.licenseStates
import lordera.std.tools.LifecycleSupervisor
import android.content.Context
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lordera.ui.widget.license.LicenseErrorDialog
import com.lordera.ui.widget.license.LicenseInvalidDialog
import com.lordera.ui.widget.license.LicenseLoginDialog
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicenseController(val context: Context)
    : LifecycleSupervisor(logger) {

    /**
     * Holds the dialogs opened by showDialog so that dismissDialogs can close them later. The list
     * is emptied on every dismissal.
     */
    val fragments = ArrayList<DialogFragment>()

    override fun onCreateScope(scope: CoroutineScope) {

        logger.info("Starting ...")

        scope.launch {

            licenseStates().collect { state ->

                when (state) {

                    /*  Show login*/
                    LoginRequired -> {
                        // Closes the earlier dialogs first, so a new state replaces them instead
                        // of stacking on top.
                        dismissDialogs()
                        showDialog("UserLogin") { LicenseLoginDialog(null) }
                    }
                    is LoginRetry -> {
                        dismissDialogs()
                        showDialog("UserLogin") { LicenseLoginDialog(state.user) }
                        // The error dialog is shown after the login dialog, so it sits above it.
                        // Both are tracked for the next dismissal.
                        showDialog("LoginError") { LicenseErrorDialog(state.errorMsg) }
                    }
                    is LoginFailed -> {
                        dismissDialogs()
                        showDialog("UserLogin") { LicenseLoginDialog(state.user) }
                        showDialog("LoginError") { LicenseErrorDialog(state.errorMsg) }
                    }
                    is InvalidLicense -> {
                        logger.debug("InvalidLicense opening")
                        dismissDialogs()
                        showDialog("ExpiredLicense") { LicenseInvalidDialog(state) }
                    }

                    is ValidLicense -> {
                        // A valid license leaves open dialogs as they are and only shows a toast
                        // when expiry is within expiryWarningDays.
                        if (isExpiringSoon(state.license.expiry)) {
                            showValidLicense(state.license)
                        }
                    }

                    // Checking and Loading leave the current dialogs unchanged.
                    Checking -> {
                    }
                    is Loading -> {
                    }
                }
            }
        }
    }

    override fun onDestroyed() {
        logger.info("Stopping ...")
        dismissDialogs()
    }


    fun dismissDialogs() {
        // dismissAllowingStateLoss lets the dismissal go ahead even after the activity has saved
        // its state.
        fragments.forEach { it.dismissAllowingStateLoss() }
        fragments.clear()
    }

    private suspend fun showDialog(tag: String, block: () -> DialogFragment) {

        withContext(Dispatchers.Main) {

            // Only an activity context provides a supportFragmentManager. Any other context logs
            // an error, and the block is never called.
            val activity = context as? FragmentActivity

            if (activity == null) {
                logger.error("Could not get Fragment Activity from context")
            } else {
                val fragment = block()
                // A non-cancelable dialog cannot be closed by back press or an outside tap. Only a
                // new state or teardown removes it.
                fragment.isCancelable = false
                fragment.show(activity.supportFragmentManager, tag)
                fragments.add(fragment)
            }
        }
    }

    private suspend fun showValidLicense(license: License) {
        withContext(Dispatchers.Main) {
            // For example, an expiry 45 days away shows "License valid till 1 months".
            Toast.makeText(context, "License valid till ${formatRemaining(Date(), license.expiry)}", Toast.LENGTH_SHORT).show()
        }
    }

}
