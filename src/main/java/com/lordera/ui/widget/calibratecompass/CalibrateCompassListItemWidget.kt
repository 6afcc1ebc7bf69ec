/*
 * List item that shows the aircraft compass status as a coloured label and has a button that
 * starts compass calibration. A lazily built CalibrateCompassModel is set up on attach and cleaned
 * up on detach. Between those, reactToModelChanges observes the model's calibration state and
 * product connection on the UI thread. Each calibration state is re-emitted through
 * widgetStateDataProcessor and sets the label text, colour and enabled flags, while connection
 * changes are only re-emitted as ProductConnected.
 */
package com.lordera.ui.widget.calibratecompass

import android.content.Context
import android.util.AttributeSet
import com.lordera.airhud.dji.m2.R
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.SchedulerProvider
import dji.ux.beta.core.base.WidgetSizeDescription
import dji.ux.beta.core.base.panel.listitem.ListItemLabelButtonWidget
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.extension.ViewExtensions

open class CalibrateCompassListItemWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
):ListItemLabelButtonWidget<CalibrateCompassListItemWidget.WidgetState>(context, attrs, defStyleAttr, ListItemLabelButtonWidget.WidgetType.LABEL_BUTTON, 0) {
    /**
     * Values pushed to widgetStateDataProcessor for observers of this widget: connection changes
     * and each calibration state.
     */
    sealed class WidgetState {
        data class ProductConnected(val isConnected:Boolean): WidgetState()
        data class State(val state:CalibrateCompassModel.CalibrationState): WidgetState()
    }

    /**
     * Built on first access, then shared by setup, cleanup and both reactions.
     */
    private val widgetModel by lazy{
        CalibrateCompassModel(
                DJISDKModel.getInstance(),
                ObservableInMemoryKeyedStore.getInstance())
    }

    /**
     * Null declares no fixed aspect ratio for this item.
     */
    override fun getIdealDimensionRatioString(): String? {
        return null
    }

    override fun getWidgetSizeDescription(): WidgetSizeDescription {
        return widgetSizeDescription
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        widgetModel.setup()
    }

    override fun onButtonClick() {
        //Capture the Compass
        // No aircraft, no compass to calibrate
        val compass = (DJISDKManager.getInstance().product as? Aircraft)?.flightController?.compass
        // The calibration result is ignored
        compass?.startCalibration { }
    }

    override fun onDetachedFromWindow() {
        widgetModel.cleanup()
        super.onDetachedFromWindow()
    }

    override fun reactToModelChanges() {
        addReaction(widgetModel.calibrationState
                .observeOn(SchedulerProvider.ui())
                .subscribe { applyCalibrationState(it) }
        )
        // Connection changes are only forwarded to observers; the label itself changes through
        // calibration state.
        addReaction(widgetModel.productConnection
                .observeOn(SchedulerProvider.ui())
                .subscribe{productConnected->
                    widgetStateDataProcessor.onNext(WidgetState.ProductConnected(productConnected))
                }
        )
    }

    init {
        //Set Default ,mutable values
        setListItemTitleIcon(ViewExtensions.getDrawable(this, R.drawable.placeholder_ic_compass_status))
        setListItemTitle("Compass")
        setListItemButtonText("Calibrate")

    }

    /**
     * Returned by getWidgetSizeDescription. It is initialised after the init block, because
     * property initialisers and init blocks run in declaration order.
     */
    private val widgetSizeDescription: WidgetSizeDescription = WidgetSizeDescription(
            WidgetSizeDescription.SizeType.OTHER,
            WidgetSizeDescription.Dimension.EXPAND,
            WidgetSizeDescription.Dimension.WRAP)

    private fun applyCalibrationState(state:CalibrateCompassModel.CalibrationState){
        //Dispack state to any handling
        widgetStateDataProcessor.onNext(WidgetState.State(state))
        // Re-enables the item on every state, so an item disabled by an earlier disconnect comes
        // back once a connected state arrives.
        setEnabled(true)
        setListItemButtonEnabled(true)
        // Disconnected: the label falls back to the SDK default value string in the disconnected
        // colour and the whole item is disabled, though the button flag set above stays true.
        if(state== CalibrateCompassModel.CalibrationState.ProductDisconnectedState){
            setListItemLabel(ViewExtensions.getString(this, dji.ux.beta.map.R.string.uxsdk_string_default_value))
            setListItemLabelTextColor(disconnectedValueColor)
            setEnabled(false)
        }else if(state is CalibrateCompassModel.CalibrationState.State){
            val colorId:Int
            if(state.isCalibrationNeeded){
                setListItemLabel("Abnormal")
                colorId = dji.ux.beta.map.R.color.uxsdk_red
            }else{
                setListItemLabel("Normal")
                colorId = dji.ux.beta.map.R.color.uxsdk_green
            }
            setListItemLabelTextColor(ViewExtensions.getColor(this, colorId))
        }

    }
}
