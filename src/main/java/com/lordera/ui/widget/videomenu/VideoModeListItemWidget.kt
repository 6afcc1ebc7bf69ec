/*
 * Shows a panel list item titled "Video mode" with two radio options, Visible and Thermal. The
 * item both reflects and changes the camera video mode through a VideoModeListItemWidgetModel. The
 * model is set up on attach and cleaned up on detach, except in edit mode. Its state stream is
 * observed on the main thread to enable the item and pick the matching option. A tap asks the
 * model to switch mode and logs any failure.
 */
package com.lordera.ui.widget.videomenu

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetSizeDescription
import dji.ux.beta.core.base.panel.listitem.ListItemRadioButtonWidget
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.extension.ViewExtensions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * This widget presents as a list item for a panel menu with and combines the Visible list item widget
 * and the thermal list item widget into a single radio button group!
 *
 */
open class VideoModeListItemWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ListItemRadioButtonWidget<Unit>(context, attrs, defStyleAttr, 0) {

    /**
     * Built lazily on first access, so setup, cleanup and the state subscription all share one
     * model instance.
     */
    private val widgetModel: VideoModeListItemWidgetModel by lazy {
        VideoModeListItemWidgetModel(
                DJISDKModel.getInstance(),
                ObservableInMemoryKeyedStore.getInstance()
        )
    }
    /**
     * Stays -1 until init stores the index that addOptionToGroup returns for the option.
     */
    private var thermalOptionIndex = -1
    private var visibleOptionIndex = -1
    private val widgetSizeDescription: WidgetSizeDescription

    init {
        listItemTitleIcon = ViewExtensions.getDrawable(this, dji.ux.beta.map.R.drawable.uxsdk_ic_centerpoint_frame)
        listItemTitle = "Video mode"
        visibleOptionIndex = addOptionToGroup("Visible")
        thermalOptionIndex = addOptionToGroup("Thermal")
        // Width expands to its parent and height wraps its content.
        widgetSizeDescription = WidgetSizeDescription(WidgetSizeDescription.SizeType.OTHER,
                WidgetSizeDescription.Dimension.EXPAND, WidgetSizeDescription.Dimension.WRAP)
    }

    override fun getWidgetSizeDescription(): WidgetSizeDescription {
        return widgetSizeDescription
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            widgetModel.setup()
        }
    }

    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            widgetModel.cleanup()
        }
        super.onDetachedFromWindow()
    }

    override fun reactToModelChanges() {
        addReaction(widgetModel
                .stateFlowable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { modelState: VideoModeListItemWidgetModel.State ->
                    updateUi(modelState)
                })
    }

    private fun updateUi(modelState: VideoModeListItemWidgetModel.State) {
        // Connection state sets enabled first, so NO_THERMAL_AVAILABLE below can still disable a
        // connected item.
        isEnabled = modelState.connected
        when  {
            modelState.videoMode == VideoModeListItemWidgetModel.VideoMode.NO_THERMAL_AVAILABLE -> {
                isEnabled = false
            }
            modelState.videoMode == VideoModeListItemWidgetModel.VideoMode.VISIBLE_LIGHT -> {
                setSelected(visibleOptionIndex)
            }
            // Any other mode, such as SPLIT or UNKNOWN, leaves both the selection and the enabled
            // state from the line above unchanged.
            modelState.videoMode == VideoModeListItemWidgetModel.VideoMode.THERMAL -> {
                setSelected(thermalOptionIndex)
            }
        }
    }

    override fun getIdealDimensionRatioString(): String? {
        return null
    }

    override fun onOptionTapped(optionIndex: Int, optionLabel: String) {

        // Any index other than the Visible one maps to THERMAL.
        val newMode =  when (optionIndex) {
            visibleOptionIndex -> VideoModeListItemWidgetModel.VideoMode.VISIBLE_LIGHT
            else -> VideoModeListItemWidgetModel.VideoMode.THERMAL
        }

        // Success is ignored, so the selected option changes only when the model emits a new
        // state.
        val disposable = widgetModel.switchVideoMode(newMode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { },
                        { throwable -> Log.e(VideoModeWidgetLogTag.TAG, "Video mode change failed", throwable) })

        addDisposable(disposable)
    }
}
