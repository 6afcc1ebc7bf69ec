/*
 * Tracks whether the connected product has a thermal camera or thermal lens, and which video mode
 * it shows, publishing each result as a State through stateProcessor. On connection it polls the
 * product once a second until a thermal device appears, then runs updateStates. updateStates
 * prefers a thermal lens over a thermal camera and asks it for its display mode; on Zenmuse H20
 * and H20T bodies it asks for the video stream source first. The two callback classes write the
 * resulting State. switchVideoMode uses the last State's device to apply the new mode, then
 * refreshes.
 */
package com.lordera.ui.widget.videomenu

import android.util.Log
import com.lordera.event.toCompletableWithArg
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.DisplayObject.CameraVersion
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.DisplayObject.LensVersion
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.DisplayObject.NoThermalCapability
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode.NO_THERMAL_AVAILABLE
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode.SPLIT
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode.THERMAL
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode.UNKNOWN
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode.VISIBLE_LIGHT
import dji.common.camera.CameraVideoStreamSource
import dji.common.camera.SettingsDefinitions
import dji.common.product.Model
import dji.sdk.camera.Camera
import dji.sdk.camera.Lens
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.util.DataProcessor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class VideoModeListItemWidgetModel(
    djiSdkModel: DJISDKModel,
    keyedStore: ObservableInMemoryKeyedStore) : WidgetModel(djiSdkModel, keyedStore) {

    /**
     * UNKNOWN covers a disconnected product and failed or null queries; NO_THERMAL_AVAILABLE is
     * published only when connected with no thermal camera or lens found.
     */
    enum class VideoMode {
        UNKNOWN,
        NO_THERMAL_AVAILABLE,
        VISIBLE_LIGHT,
        THERMAL,
        SPLIT
    }
    /**
     * thermalCamera is the device that switchVideoMode sends commands to, so it must hold a real
     * camera or lens for a switch to work.
     */
    data class State(val connected: Boolean, val videoMode: VideoMode, val thermalCamera: DisplayObject)

    /**
     * Records which handle answers display mode calls: a whole thermal camera, or one thermal lens
     * inside a camera.
     */
    sealed class DisplayObject {
        data class CameraVersion(val camera: Camera): DisplayObject()

        data class LensVersion(val lens: Lens): DisplayObject()

        object NoThermalCapability: DisplayObject()
    }

    /**
     * The seed value means stateProcessor.value is set before any device is seen; switchVideoMode
     * reads it directly.
     */
    internal val stateProcessor: DataProcessor<State> = DataProcessor
        .create(State(false, UNKNOWN, NoThermalCapability))

    val stateFlowable = stateProcessor.toFlowable()

    override fun inSetup() {
    }

    override fun inCleanup() {
        // The thermal lookup stops with the widget; the next connection event starts it again
        subscription?.dispose()
        subscription = null
    }

    /**
     * Non-null only while the thermal poll runs; onProductConnectionChanged checks it so repeated
     * connection events don't start a second poll.
     */
    var subscription: Disposable? = null

    override fun onProductConnectionChanged(isConnected: Boolean) {
        // A disconnect does nothing here and leaves any running poll as it is.
        if (isConnected) {
            productModel = DJISDKManager.getInstance().product?.model
            if (subscription == null) startThermalLookup()
        }
    }

    var productModel: Model? = null

    /**
     * Polls every second until a thermal camera or lens shows up, then refreshes the state.
     */
    private fun startThermalLookup() {
        // The first tick fires after one second, not immediately; ticks run on RxJava's default
        // computation scheduler.
        subscription = Flowable.interval(
            1000, TimeUnit.MILLISECONDS
        ).subscribe {
            // Once a camera matches, the remaining cameras in this tick are skipped.
            var thermalFound = false
            DJISDKManager.getInstance().product?.cameras?.let {
                for (camera in it) {
                    if (!thermalFound) {
                        if (camera.isThermalCamera) {
                            // Disposing from inside the tick ends the poll, and clearing the field
                            // lets a later connection start a new one.
                            subscription?.dispose()
                            subscription = null
                            thermalFound = true
                            updateStates()
                        } else {
                            camera.lenses?.let { lenses ->
                                for (lens in lenses) {
                                    if (lens.isThermalLens) {
                                        subscription?.dispose()
                                        subscription = null
                                        thermalFound = true
                                        updateStates()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun updateStates() {
        // Assumes the connection processor already holds a Boolean; the cast fails on any other
        // value.
        val connected = productConnectionProcessor.value as Boolean
        if (!connected) {
            stateProcessor.onNext(State(connected, UNKNOWN, NoThermalCapability))
            return
        }
        val product = DJISDKManager.getInstance().product
        // Tried only when no thermal lens is found below.
        val cameraVersion = product?.cameras?.firstOrNull { it.isThermalCamera }
        var lensVersion: Lens? = null
        // Takes the first thermal lens across cameras in order; e.g. camera 0 with none and camera
        // 1 with one yields camera 1's lens, and later cameras are not searched.
        DJISDKManager.getInstance().product?.cameras?.forEach { camera ->
            if (lensVersion == null) {
                lensVersion = (camera.lenses)?.firstOrNull { it.isThermalLens }
            }
        }
        when {
            // A thermal lens wins even when a thermal camera also exists.
            lensVersion != null -> applyDisplayMode(connected, LensVersion(lensVersion!!))
            cameraVersion != null -> applyDisplayMode(connected, CameraVersion(cameraVersion))
            else -> stateProcessor.onNext(State(connected, NO_THERMAL_AVAILABLE, NoThermalCapability))
        }
    }

    private fun applyDisplayMode(isConnected: Boolean, displayObject: DisplayObject) {
        when (displayObject) {
            is LensVersion -> {
                val product = DJISDKManager.getInstance().product
                val camera = product?.cameras?.get(displayObject.lens.cameraIndex)
                // H20 and H20T lenses are asked for their stream source first, and the display
                // mode only if that source is thermal; any other camera name goes straight to the
                // lens display mode.
                if (camera?.displayName != Camera.DisplayNameZenmuseH20 &&
                    camera?.displayName != Camera.DisplayNameZenmuseH20T) {
                    displayObject.lens.getDisplayMode(displayModeCallbackFactory(isConnected, displayObject))
                } else {
                    camera?.getCameraVideoStreamSource (cameraStreamCallBackFactory(isConnected, displayObject))
                }
            }
            is CameraVersion -> {
                    displayObject.camera.getDisplayMode(displayModeCallbackFactory(isConnected, displayObject))
            }
            is NoThermalCapability -> {
                Log.e(VideoModeWidgetModelLogTag.TAG, "No thermal camera capability!")
            }
        }
    }

    /**
     * Internal so CameraVideoStreamSourceCallback can chain the display mode query with the same
     * connected flag and display object.
     */
    internal val displayModeCallbackFactory = { isConnected: Boolean, displayObject: DisplayObject ->
        DisplayModeCallback(this, isConnected, displayObject)
    }

    private val cameraStreamCallBackFactory = { isConnected: Boolean, displayObject: DisplayObject ->
        CameraVideoStreamSourceCallback(displayObject, this, isConnected)
    }

    fun switchVideoMode(newMode: VideoMode): Completable {
        // Asking for the mode already published completes at once with no device call.
        if (newMode == stateProcessor.value.videoMode) {
            return Completable.complete()
        } else {
            // Uses the device from the last published State, so a switch before the thermal poll
            // has succeeded returns an error.
            val thermal = stateProcessor.value.thermalCamera
            return when (thermal) {
                is CameraVersion, is LensVersion -> {
                    setDisplayMode(newMode, thermal)
                }
                is NoThermalCapability -> {
                    Completable.error(Exception("Could not get thermal camera instance"))
                }
            }
        }
    }

    private fun setDisplayMode(newMode: VideoMode, displayObject: DisplayObject): Completable {
        // UNKNOWN and NO_THERMAL_AVAILABLE map to no display mode, so the switch completes without
        // contacting the device.
        val mode = when (newMode) {
            VISIBLE_LIGHT -> {
                SettingsDefinitions.DisplayMode.VISUAL_ONLY
            }
            THERMAL -> {
                SettingsDefinitions.DisplayMode.THERMAL_ONLY
            }
            SPLIT -> {
                SettingsDefinitions.DisplayMode.PIP
            }
            else -> return Completable.complete()
        }

        // The first lambda issues the device call and hands its result to callback; the second
        // turns a DJIError into the message text. Once this completes, andThen re-reads the device
        // so the published State reflects the new mode.
        return mode.toCompletableWithArg(
            { mode, callback ->
                when (displayObject) {
                    is LensVersion -> {
                        val product = DJISDKManager.getInstance().product
                        val camera = product?.cameras?.get(displayObject.lens.cameraIndex)
                        if (camera?.displayName != Camera.DisplayNameZenmuseH20 &&
                            camera?.displayName != Camera.DisplayNameZenmuseH20T) {
                            displayObject.lens.setDisplayMode(mode, callback)
                            // The PIP position uses an empty callback, so its outcome never
                            // affects the returned Completable.
                            if (newMode == SPLIT) {
                                displayObject.lens.setPIPPosition(
                                    SettingsDefinitions.PIPPosition.SIDE_BY_SIDE
                                ) { }
                            }
                        } else {
                            // Example: THERMAL or SPLIT selects INFRARED_THERMAL, and the lens
                            // display mode is set only after the source change succeeds;
                            // VISIBLE_LIGHT selects WIDE, and the source change alone reports the
                            // result.
                            val source = when (newMode) {
                                VideoMode.UNKNOWN -> CameraVideoStreamSource.UNKNOWN
                                THERMAL, SPLIT -> CameraVideoStreamSource.INFRARED_THERMAL
                                else -> CameraVideoStreamSource.WIDE
                            }
                            camera?.setCameraVideoStreamSource(source) {error ->
                                when (source) {
                                    // A failed switch fails the mode change.
                                    CameraVideoStreamSource.INFRARED_THERMAL -> if (error != null) callback.onResult(error) else {
                                        displayObject.lens.setDisplayMode(mode, callback)
                                        if (newMode == SPLIT) {
                                            displayObject.lens.setPIPPosition(
                                                SettingsDefinitions.PIPPosition.SIDE_BY_SIDE
                                            ) { }
                                        }
                                    }
                                    else -> {
                                        callback.onResult(error)
                                    }
                                }
                                // Refreshes the state whatever the outcome of the stream source
                                // change.
                                updateStates()
                            }
                        }
                    }
                    is CameraVersion -> {
                        // A whole thermal camera takes the display mode directly, with no stream
                        // source step.
                        displayObject.camera.setDisplayMode(mode, callback)
                        if (newMode == SPLIT) {
                            displayObject.camera.setPIPPosition(SettingsDefinitions.PIPPosition.SIDE_BY_SIDE) { }
                        }
                    }
                    is NoThermalCapability -> {
                        Log.e(VideoModeWidgetModelLogTag.TAG, "No thermal camera capability!")
                    }
                }
            },
            { djiError -> "Unable to set video mode: (${djiError.errorCode} ${djiError.description}" }
        ).andThen(
            Completable.fromRunnable { updateStates() }
        )
    }
}
