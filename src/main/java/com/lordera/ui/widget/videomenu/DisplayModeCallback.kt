/*
 * Turns a lens or camera display mode into a State, published on the model's stateProcessor with
 * the connected flag and display object this callback was built with. VISUAL_ONLY, THERMAL_ONLY
 * and PIP become VISIBLE_LIGHT, THERMAL and SPLIT. Any other mode becomes UNKNOWN but keeps the
 * display object, so the device can still be switched.
 */
package com.lordera.ui.widget.videomenu

import android.util.Log
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.DisplayObject
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.State
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode
import dji.common.camera.SettingsDefinitions
import dji.common.error.DJIError
import dji.common.util.CommonCallbacks

class DisplayModeCallback(
    private val model: VideoModeListItemWidgetModel,
    private val connected: Boolean,
    private val displayObject: VideoModeListItemWidgetModel.DisplayObject) : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.DisplayMode> {
    override fun onSuccess(value: SettingsDefinitions.DisplayMode?) {
        model.stateProcessor.onNext(
            if (value != null) {
                State(
                    connected, when (value) {
                        SettingsDefinitions.DisplayMode.VISUAL_ONLY -> VideoMode.VISIBLE_LIGHT
                        SettingsDefinitions.DisplayMode.THERMAL_ONLY -> VideoMode.THERMAL
                        SettingsDefinitions.DisplayMode.PIP -> VideoMode.SPLIT
                        else -> VideoMode.UNKNOWN
                    }, displayObject
                )
            } else {
                // A null mode, like a failure below, replaces the display object with
                // NoThermalCapability, which makes switchVideoMode return an error until the next
                // refresh finds the thermal device.
                State(connected, VideoMode.UNKNOWN, DisplayObject.NoThermalCapability)
            }
        )
    }

    override fun onFailure(error: DJIError?) {
        error?.let { Log.e(VideoModeWidgetModelLogTag.TAG, "Failed to get display mode: $error") }
        model.stateProcessor.onNext(State(connected, VideoMode.UNKNOWN, DisplayObject.NoThermalCapability))
    }

}
