/*
 * Shows the current license status as a colored list item label and opens a status dialog from its
 * button. reactToModelChanges starts a main-thread coroutine that collects licenseStateFlow and
 * sends each state through onLicenseStateChanged to updateLicenseLabel. onDetachedFromWindow
 * cancels that coroutine's job and dismisses any open dialog. Each button click builds a fresh
 * LicenseStatusDialog from the flow's current value.
 */
package com.lordera.ui.widget.license

import lordera.std.license.InvalidLicenseReason
import lordera.std.license.InvalidLicense
import lordera.std.license.LicenseError
import lordera.std.license.LicenseState
import lordera.std.license.ValidLicense
import lordera.std.license.licenseStateFlow

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.lordera.airhud.dji.m2.R
import com.lordera.controller.license.formatRemaining

import dji.ux.beta.core.base.WidgetSizeDescription
import dji.ux.beta.core.base.panel.listitem.ListItemLabelButtonWidget
import dji.ux.beta.core.extension.getDrawable

import java.util.Date

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect

open class LicenseListItemWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ListItemLabelButtonWidget<Unit>(context, attrs, defStyleAttr, ListItemLabelButtonWidget.WidgetType.LABEL_BUTTON, 0) {
    /**
     * Width expands to fill the container and height wraps the content; getWidgetSizeDescription
     * returns this object as is.
     */
    private val widgetSizeDescription = WidgetSizeDescription(
        WidgetSizeDescription.SizeType.OTHER,
        WidgetSizeDescription.Dimension.EXPAND,
        WidgetSizeDescription.Dimension.WRAP
    );

    /**
     * Created in reactToModelChanges and cancelled on detach, which ends the collection.
     */
    private var job: CompletableJob? = null;

    /**
     * Holds the last shown dialog so a later click or a detach can dismiss it first.
     */
    private var licenseDialog: DialogFragment? = null;

    private companion object {

        fun onLicenseStateChanged(this0: LicenseListItemWidget, licenseState: LicenseState): Unit {
            this0.updateLicenseLabel(licenseState);
        }
    }

    private fun updateLicenseLabel(licenseState: LicenseState) {

        // Each branch sets the label color before yielding its text, so color and text change
        // together; any state type not matched falls to else and shows N/A in the disconnected
        // color.
        val text = when (licenseState) {
            is ValidLicense -> {
                setListItemLabelTextColor(normalValueColor)
                "Valid for ${formatRemaining(Date(), licenseState.license.expiry)}";
            }

            is InvalidLicense -> {
                setListItemLabelTextColor(warningValueColor)
                when (licenseState.reason) {
                    // Uses the same formatRemaining(now, expiry) call as the valid case. The
                    // "Expired since" wording supplies the direction.
                    InvalidLicenseReason.Expired -> "Expired since ${
                        formatRemaining(
                            Date(),
                            licenseState.license.expiry
                        )
                    }"

                    InvalidLicenseReason.Suspended -> "Suspended";

                    InvalidLicenseReason.Unverifiable -> "Unverifiable";
                }
            }

            is LicenseError -> {
                setListItemLabelTextColor(errorValueColor)
                "Error";
            }

            else -> {
                setListItemLabelTextColor(disconnectedValueColor)
                "N/A";
            }
        };

        setListItemLabel(text);

    }

    init {
        setListItemTitleIcon(getDrawable(R.drawable.app_icons8_license));
        setListItemTitle("License");
        setListItemButtonText("Show");
    }

    /**
     * Null means no fixed aspect ratio, so sizing comes only from widgetSizeDescription.
     */
    override fun getIdealDimensionRatioString(): String? {
        return null;
    }

    override fun getWidgetSizeDescription(): WidgetSizeDescription {
        return widgetSizeDescription;
    };

    override fun onButtonClick() {
        // The dialog needs a FragmentActivity's fragment manager; any other context is logged and
        // the click ignored.
        val activity = context as? FragmentActivity
        if (activity == null) {
            Log.e("al.LicenseWidget", "Could not get Fragment Activity from context");
            return;
        }
        // dismissAllowingStateLoss does not throw if the activity has already saved its state.
        licenseDialog?.dismissAllowingStateLoss()
        // The dialog receives a snapshot of the value at click time, not the flow.
        licenseDialog = LicenseStatusDialog(licenseStateFlow().value)
            .apply { show(activity.supportFragmentManager, "LicenseShowDialog") }
    }

    override fun onDetachedFromWindow() {
        job?.cancel();
        licenseDialog?.dismissAllowingStateLoss();
        super.onDetachedFromWindow();
    }

    override fun reactToModelChanges() {
        job = SupervisorJob();
        // Dispatchers.Main is required because the collector updates views; the supervisor job is
        // the handle onDetachedFromWindow cancels.
        CoroutineScope(job!! + Dispatchers.Main).launch {
            licenseStateFlow().collect({
                onLicenseStateChanged(this@LicenseListItemWidget, it);
            })
        }
    }

}
