/*
 * Shows a list row with a Send button that uploads the app's log file under the current license.
 * reactToModelChanges creates the widget's job and collects license states on the main thread;
 * these states enable the button and store the license only while licensed. A click opens a
 * confirmation dialog whose callback starts the upload in that job on a background dispatcher. The
 * outcome then appears in a message dialog on Main. Detaching cancels the job and dismisses both
 * dialogs.
 */
package com.lordera.ui.widget.logsender

import lordera.std.license.License
import lordera.std.license.LicenseState
import lordera.std.license.LicensedState
import lordera.std.license.licenseStateFlow
import lordera.std.logging.LogSetup
import lordera.std.logging.publishLog
import lordera.std.tools.getApplicationLabel
import lordera.std.tools.getExternalAppDir
import lordera.std.tools.getVersionString

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.lordera.airhud.dji.m2.R

import dji.ux.beta.core.base.WidgetSizeDescription
import dji.ux.beta.core.base.panel.listitem.ListItemLabelButtonWidget
import dji.ux.beta.core.extension.getDrawable

import java.io.File

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class LogSenderListItemWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ListItemLabelButtonWidget<Unit?>(
    context,
    attrs,
    defStyleAttr,
    ListItemLabelButtonWidget.WidgetType.LABEL_BUTTON,
    0
) {
    /**
     * Parent of every coroutine this widget starts. It is created in reactToModelChanges and
     * cancelled on detach, and while it is null sendLog does nothing.
     */
    private var job: CompletableJob? = null
    /**
     * Kept so a new confirmation dialog replaces the previous one and detach can dismiss it.
     */
    private var logSenderDialog: DialogFragment? = null
    private var resultDialog: DialogFragment? = null
    /**
     * Set only from a LicensedState and cleared for every other state.
     */
    private var license: License? = null
    /**
     * Dialogs need the activity's support fragment manager, so any context that is not a
     * FragmentActivity makes this throw.
     */
    private fun getFragmentManager() = when (val viewContext = context) {
        is FragmentActivity -> viewContext.supportFragmentManager
        else -> throw Exception("Could not get FragmentActivity")
    }

    private fun sendLog() {
        // The license is captured when the upload starts, so a later license change does not
        // affect a running upload; with no license a click does nothing. It runs in the widget's
        // job, so a detach cancels it before a dialog would show on a gone activity.
        license?.let { license ->
            CoroutineScope(Dispatchers.Default + (job ?: return)).launch {
                try {
                    val appName = context.getApplicationLabel()
                    // For example, label "App" and version "1.2" give "App-1.2".
                    val appLabel = "$appName-${context.getVersionString()}"

                    val licenseKey = license.key

                    val logPath = LogSetup.getLogFilePath(externalDir = context.getExternalAppDir())
                    val file = File(logPath)

                    Log.d("al.LogSenderWidget", "About to upload log file: ${file.absolutePath}")

                    // A missing file is reported in a dialog instead of throwing, and nothing is
                    // uploaded.
                    if (!file.exists()) {
                        withContext(Dispatchers.Main) {
                            showResultDialog("Log upload", "Error: Log file does not exist.")
                        }
                    } else {
                        publishLog("YOUR_LOG_UPLOAD_API_KEY", licenseKey = licenseKey, appName = appLabel, logFile = file)

                        withContext(Dispatchers.Main) {
                            showResultDialog("Log upload", "Log was successfully sent.")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the label, path or upload steps ends here, and its
                    // message is shown to the user.
                    Log.e("al.LogSenderWidget", "Log upload failed", e)

                    withContext(Dispatchers.Main) {
                        showResultDialog("Log upload", "Error: ${e.message}")
                    }
                }
            }
        }
    }

    private fun showResultDialog(title: String, msg: String) {
        // Allowing state loss lets the old dialog be dismissed even after the activity has saved
        // its state.
        resultDialog?.dismissAllowingStateLoss()

        resultDialog = MessageDialog(title, msg)
        resultDialog?.show(
            getFragmentManager(),
            "LogSenderResultDialog"
        )
    }

    init {
        listItemTitleIcon = getDrawable(R.drawable.app_icons8_upload)
        listItemTitle = "Upload log"
        listItemButtonText = "Send"
        listItemLabel = ""
    }

    /**
     * Fills the available width and wraps its content in height.
     */
    private val sizeDescription = WidgetSizeDescription(
        WidgetSizeDescription.SizeType.OTHER,
        WidgetSizeDescription.Dimension.EXPAND,
        WidgetSizeDescription.Dimension.WRAP
    )

    /**
     * No ratio is given; sizing comes from sizeDescription instead.
     */
    override fun getIdealDimensionRatioString(): String? {
        return null
    }

    override fun getWidgetSizeDescription(): WidgetSizeDescription {
        return sizeDescription
    }

    // Sending is only possible while a licensed user is present.
    private fun updateLicenseState(licenseState: LicenseState) {
        when (licenseState) {
            is LicensedState -> {
                isListItemButtonEnabled = true
                listItemLabel = ""
                license = licenseState.license
            }
            else -> {
                isListItemButtonEnabled = false
                // The label colour is changed only here; the licensed branch just clears the text.
                setListItemLabelTextColor(disconnectedValueColor)
                listItemLabel = "No user"
                license = null
            }
        }
    }

    override fun onButtonClick() {
        logSenderDialog?.dismissAllowingStateLoss()

        // The upload runs only when the dialog invokes this callback, not on the click itself.
        logSenderDialog = UploadLogDialog {
            sendLog()
        }

        logSenderDialog?.show(
            getFragmentManager(),
            "LogSenderDialog"
        )
    }

    override fun onDetachedFromWindow() {
        // Cancelling first stops license collection and any running upload before their dialogs
        // can appear.
        job?.cancel()
        logSenderDialog?.dismissAllowingStateLoss()
        resultDialog?.dismissAllowingStateLoss()

        super.onDetachedFromWindow()
    }

    override fun reactToModelChanges() {
        // Each call makes a new job, so the collection and any later uploads share one parent that
        // detach cancels.
        job = Job()

        CoroutineScope(job as CompletableJob + Dispatchers.Main).launch {
            // Each emitted state updates the button, label and stored license on the main thread.
            licenseStateFlow().collect { oldState ->
                updateLicenseState(licenseState = oldState)
            }
        }
    }
}
