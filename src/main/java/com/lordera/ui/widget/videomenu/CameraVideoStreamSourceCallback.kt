/*
 * Turns a camera's answer about which video stream source it is showing into a widget State,
 * published on the model's stateProcessor. A thermal source publishes nothing here. Instead it
 * asks the lens or camera held in displayObject for its display mode, through a
 * DisplayModeCallback from the model's factory, and that callback publishes the final state. Any
 * other source maps straight to a VideoMode. A null value or a failure publishes UNKNOWN with
 * NoThermalCapability. The connected flag given at construction is copied into every State this
 * callback emits.
 */
package com.lordera.ui.widget.videomenu

import android.util.Log
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.DisplayObject
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode
import dji.common.camera.CameraVideoStreamSource
import dji.common.error.DJIError
import dji.common.util.CommonCallbacks

class CameraVideoStreamSourceCallback(
    private val displayObject: VideoModeListItemWidgetModel.DisplayObject,
    private val model: VideoModeListItemWidgetModel,
    private val connected: Boolean) :
    CommonCallbacks.CompletionCallbackWith<CameraVideoStreamSource> {
    override fun onSuccess(value: CameraVideoStreamSource?) {
        // A thermal source needs a second call, because only the display mode tells THERMAL,
        // VISIBLE_LIGHT and SPLIT apart; the state for this case is written by
        // DisplayModeCallback, not here.
        if (value == CameraVideoStreamSource.INFRARED_THERMAL) {
            when (displayObject) {
                is VideoModeListItemWidgetModel.DisplayObject.LensVersion -> {

                    displayObject.lens.getDisplayMode(
                        model.displayModeCallbackFactory(
                            connected,
                            displayObject
                        )
                    )
                }
                is VideoModeListItemWidgetModel.DisplayObject.CameraVersion -> {
                    displayObject.camera.getDisplayMode(
                        model.displayModeCallbackFactory(
                            connected,
                            displayObject
                        )
                    )
                }
                is VideoModeListItemWidgetModel.DisplayObject.NoThermalCapability -> {
                    // With no lens or camera to ask, the mode stays UNKNOWN rather than guessing a
                    // thermal view.
                    model.stateProcessor.onNext(
                        VideoModeListItemWidgetModel.State(
                            connected,
                            VideoMode.UNKNOWN,
                            DisplayObject.NoThermalCapability
                        )
                    )
                }
            }
        } else {
            // Example: WIDE becomes VISIBLE_LIGHT and the current displayObject is kept, so a
            // later switchVideoMode can still reach the device; UNKNOWN becomes UNKNOWN.
            model.stateProcessor.onNext(
                if (value != null) {
                    VideoModeListItemWidgetModel.State(
                        connected, when (value) {
                            CameraVideoStreamSource.INFRARED_THERMAL -> VideoMode.THERMAL
                            CameraVideoStreamSource.UNKNOWN -> VideoMode.UNKNOWN
                            else -> VideoMode.VISIBLE_LIGHT
                        }, displayObject
                    )
                } else {
                    // A null source drops the display object, so switchVideoMode fails with an
                    // error until a later updateStates finds the thermal device again.
                    VideoModeListItemWidgetModel.State(
                        connected,
                        VideoMode.UNKNOWN, VideoModeListItemWidgetModel.DisplayObject.NoThermalCapability
                    )
                }
            )
        }
    }

    override fun onFailure(error: DJIError?) {
        // Logging needs an error object, but the fallback state below is published even when error
        // is null.
        error?.let { Log.e(VideoModeWidgetModelLogTag.TAG, "Failed to get camera videostream source: $error") }
        model.stateProcessor.onNext(VideoModeListItemWidgetModel.State(
            connected, VideoMode.UNKNOWN, VideoModeListItemWidgetModel.DisplayObject.NoThermalCapability))
    }

}
