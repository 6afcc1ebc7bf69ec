/*
 * Reads a DJI camera's settings and live state through SDK callbacks and republishes them as
 * camera telemetry for one vehicle. bind fires one-shot getters and installs storage and system
 * state listeners, and each result becomes a small key-to-value map pushed onto the file-level
 * cameraEvents channel. handleCameraEvents drains that channel, decodes each map by value type and
 * key into a ValuesDji message, and emits it wrapped in EntityValues and DataEnvelope. Fresh
 * events are also copied into cameraEventBuffer, which resendCameraData folds into a ResendHolder
 * of last-known values. Both channels are shared globals, so every bound camera and every reader
 * uses the same pair.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import lordera.proto.entity.EntityValues
import lordera.proto.entity.dji.DjiCameraMode
import lordera.proto.entity.dji.DjiISO
import lordera.proto.entity.dji.DjiPhotoAspectRatio
import lordera.proto.entity.dji.DjiPhotoFileFormat
import lordera.proto.entity.dji.DjiPhotoShootMode
import lordera.proto.entity.dji.DjiStorageLocation
import lordera.proto.entity.dji.DjiVideoFileFormat
import lordera.proto.entity.dji.ValuesDji
import lordera.proto.enums.EntityType
import lordera.proto.enums.Platform
import lordera.std.events.VehicleData
import lordera.std.tools.LazyBuilder
import lordera.std.tools.toProtoId
import lordera.std.tools.toProtoTimestamp
import com.lordera.messages.DataEnvelope
import dji.common.camera.ResolutionAndFrameRate
import dji.common.camera.SettingsDefinitions
import dji.common.camera.StorageState
import dji.common.camera.SystemState
import dji.common.error.DJIError
import dji.common.util.CommonCallbacks
import dji.keysdk.CameraKey
import dji.keysdk.DJIKey
import dji.sdk.camera.Camera
import kotlin.jvm.internal.Ref
import dji.sdk.camera.Lens
import dji.sdk.sdkmanager.DJISDKManager
import java.time.Instant
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import mu.KotlinLogging

/**
 * Runs the camera source inside the supervisor's scope and hands it the coreEvents flow it was
 * built with. The file-level logger serves both this class and the free functions below.
 */
class DjiCameraSource(private val coreEvents: MutableSharedFlow<CoreEvent>) : LifecycleSupervisor(logger) {

    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Start ...")
        // Child of scope: onCreateScope returns at once, and the source stops when scope is cancelled.
        scope.launch {
            runCameraSource(events = coreEvents)
        }
    }

    /**
     * Only logs. The source coroutine stops with the cancelled scope, and the camera listeners are
     * not cleared here.
     */
    override fun onDestroyed() {
        logger.info("Stop ...")
    }
}

/**
 * Finds the aircraft's camera after each vehicle connect and binds it.
 */
private suspend fun CoroutineScope.runCameraSource(events: MutableSharedFlow<CoreEvent>) {
    // Each run starts with fresh holders: no discovery job and an empty camera slot, so the first
    // camera found is bound without any unbind before it.
    listenToCoreEvents(events, Ref.ObjectRef<Job?>(), Ref.ObjectRef<Camera>())
}

/**
 * Binds [camera] in place of the cached one.
 */
internal fun cacheCamera(cachedCamera: Ref.ObjectRef<Camera>, camera: Camera) {
    // Clearing the old camera's listeners first stops its storage and system listeners from
    // posting into the shared channel alongside the new camera's.
    cachedCamera.element?.let { unbind(it) }
    cachedCamera.element = camera
    // Lens 0 is passed as is. When it is null, bind sends every settings query to the camera
    // instead.
    bind(camera, camera.getLens(0))
}

/**
 * Single inbox for every camera reading, drained by handleCameraEvents. It has 1024 slots and the
 * default suspend-on-full policy, so once 1024 events are waiting, trySendBlocking in the SDK
 * callbacks blocks the calling thread. A reader must therefore be running.
 */
internal val cameraEvents = Channel<EventData>(1024)
/**
 * Holds a copy of each non-RESEND event for the resend holder. When 512 events are queued, the
 * oldest is dropped instead of suspending. The send in handleCameraEvents therefore never stalls
 * the decode loop, but stale updates are lost if applyCameraEventBuffer falls behind.
 */
internal val cameraEventBuffer = Channel<EventData>(512, BufferOverflow.DROP_OLDEST)

/**
 * Created on first use, which includes the supertype constructor call of DjiCameraSource.
 */
private val logger by lazy { KotlinLogging.logger {} }

/**
 * Starts ten asynchronous settings reads, installs two listeners, and returns without waiting.
 * Results arrive later on SDK callback threads in no fixed order. Each success becomes a one-key
 * event, each non-null failure is logged once and never retried, and a null value sends nothing.
 */
fun bind(
  camera: Camera,
  lens: Lens?
) {
  // Written by the storage-location callback and read by the storage-state listener, possibly on
  // different threads, hence atomic. It starts as null.
  val storageLocation = AtomicReference<SettingsDefinitions.StorageLocation>()
  camera.getStorageLocation(
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.StorageLocation> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get storage location: $error")
        }
      }

      // The location is stored before the event is sent, so storage states that arrive afterwards
      // are already filtered against it.
      override fun onSuccess(value: SettingsDefinitions.StorageLocation?) {
        value?.let {
          storageLocation.set(value)

          val storageLocationEvent = HashMap<String, Any>()
          storageLocationEvent[CameraKey.CAMERA_STORAGE_LOCATION] = value
          cameraEvents.trySendBlocking(storageLocationEvent.toEvent())
        }
      }
    }
  )

  // Registered right after the location request, whose answer is asynchronous. Until that answer
  // arrives, the listener compares incoming states against null.
  camera.setStorageStateCallBack { value ->
    onStorageState(storageLocation, value)
  }

  // System states are forwarded without filtering, one event per callback.
  camera.setSystemStateCallback { systemState ->
    onSystemState(systemState)
  }

  // Shoot photo mode is always read from the camera, never from the lens, unlike the reads that
  // follow.
  camera.getShootPhotoMode(
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ShootPhotoMode> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get shoot photo mode: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.ShootPhotoMode?) {
        value?.let {
          val shootPhotoModeEvent = HashMap<String, Any>()
          shootPhotoModeEvent[CameraKey.SHOOT_PHOTO_MODE] = value
          cameraEvents.trySendBlocking(shootPhotoModeEvent.toEvent())
        }
      }
    }
  )

  // Built once and handed to either the lens getter or the camera getter, so both paths emit the
  // same RESOLUTION_FRAME_RATE event.
  val resolutionAndFrameRateCallback =
    object : CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get video resolution and frame rate: $error")
        }
      }

      override fun onSuccess(value: ResolutionAndFrameRate?) {
        value?.let {
          val resolutionAndFrameRateEvent = HashMap<String, Any>()
          resolutionAndFrameRateEvent[CameraKey.RESOLUTION_FRAME_RATE] = value
          cameraEvents.trySendBlocking(resolutionAndFrameRateEvent.toEvent())
        }
      }
    }

  // Query the lens when one is given, otherwise the camera itself
  if (lens != null) {
    lens.getVideoResolutionAndFrameRate(resolutionAndFrameRateCallback)
  } else {
    camera.getVideoResolutionAndFrameRate(resolutionAndFrameRateCallback)
  }

  val videoFileFormatCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.VideoFileFormat> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get video file format: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.VideoFileFormat?) {
        value?.let {
          val videoFileFormatEvent = HashMap<String, Any>()
          videoFileFormatEvent[CameraKey.VIDEO_FILE_FORMAT] = value
          cameraEvents.trySendBlocking(videoFileFormatEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getVideoFileFormat(videoFileFormatCallback)
  } else {
    camera.getVideoFileFormat(videoFileFormatCallback)
  }

  val displayModeCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.DisplayMode> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get video display mode: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.DisplayMode?) {
        value?.let {
          val displayModeEvent = HashMap<String, Any>()
          displayModeEvent[CameraKey.DISPLAY_MODE] = value
          cameraEvents.trySendBlocking(displayModeEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getDisplayMode(displayModeCallback)
  } else {
    camera.getDisplayMode(displayModeCallback)
  }

  val shutterSpeedCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ShutterSpeed> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get shutter speed: $error")
        }
      }

      // The SDK enum is turned into a ShutterSpeed before sending. Events and ResendHolder
      // therefore carry that type, and handleCameraEvents matches it in its ShutterSpeed branch.
      override fun onSuccess(value: SettingsDefinitions.ShutterSpeed?) {
        value?.let {
          val shutterSpeedEvent = HashMap<String, Any>()
          // This when is an expression without an else, so it compiles only while it lists every
          // SettingsDefinitions.ShutterSpeed constant; a new SDK constant stops the build here.
          // UNKNOWN and AUTO both become ShutterSpeed(0, 0.0f).
          val shutterSpeed = when (value) {
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_20000 -> ShutterSpeed(1, 20000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_16000 -> ShutterSpeed(1, 16000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_12800 -> ShutterSpeed(1, 12800.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_10000 -> ShutterSpeed(1, 10000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_8000 -> ShutterSpeed(1, 8000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_6400 -> ShutterSpeed(1, 6400.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_6000 -> ShutterSpeed(1, 6000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_5000 -> ShutterSpeed(1, 5000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_4000 -> ShutterSpeed(1, 4000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_3200 -> ShutterSpeed(1, 3200.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_3000 -> ShutterSpeed(1, 3000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_2500 -> ShutterSpeed(1, 2500.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_2000 -> ShutterSpeed(1, 2000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_1600 -> ShutterSpeed(1, 1600.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_1500 -> ShutterSpeed(1, 1500.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_1250 -> ShutterSpeed(1, 1250.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_1000 -> ShutterSpeed(1, 1000.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_800 -> ShutterSpeed(1, 800.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_725 -> ShutterSpeed(1, 725.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_640 -> ShutterSpeed(1, 640.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_500 -> ShutterSpeed(1, 500.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_400 -> ShutterSpeed(1, 400.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_350 -> ShutterSpeed(1, 350.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_320 -> ShutterSpeed(1, 320.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_250 -> ShutterSpeed(1, 250.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_240 -> ShutterSpeed(1, 240.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_200 -> ShutterSpeed(1, 200.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_180 -> ShutterSpeed(1, 180.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_160 -> ShutterSpeed(1, 160.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_125 -> ShutterSpeed(1, 125.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_120 -> ShutterSpeed(1, 120.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_100 -> ShutterSpeed(1, 100.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_90 -> ShutterSpeed(1, 90.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_80 -> ShutterSpeed(1, 80.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_60 -> ShutterSpeed(1, 60.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_50 -> ShutterSpeed(1, 50.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_40 -> ShutterSpeed(1, 40.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_30 -> ShutterSpeed(1, 30.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_25 -> ShutterSpeed(1, 25.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_20 -> ShutterSpeed(1, 20.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_15 -> ShutterSpeed(1, 15.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_12_DOT_5 -> ShutterSpeed(1, 12.5f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_10 -> ShutterSpeed(1, 10.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_8 -> ShutterSpeed(1, 8.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_6_DOT_25 -> ShutterSpeed(1, 6.25f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_5 -> ShutterSpeed(1, 5.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_4 -> ShutterSpeed(1, 4.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_3 -> ShutterSpeed(1, 3.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_2_DOT_5 -> ShutterSpeed(1, 2.5f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_2 -> ShutterSpeed(1, 2.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_1_DOT_67 -> ShutterSpeed(1, 1.67f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_1_DOT_25 -> ShutterSpeed(1, 1.25f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1 -> ShutterSpeed(1, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_DOT_3 -> ShutterSpeed(1, 0.3f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_DOT_6 -> ShutterSpeed(1, 0.6f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_2 -> ShutterSpeed(2, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_2_DOT_5 -> ShutterSpeed(2, 0.5f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_3 -> ShutterSpeed(3, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_3_DOT_2 -> ShutterSpeed(3, 0.2f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_4 -> ShutterSpeed(4, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_5 -> ShutterSpeed(5, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_6 -> ShutterSpeed(6, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_7 -> ShutterSpeed(7, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_8 -> ShutterSpeed(8, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_9 -> ShutterSpeed(9, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_10 -> ShutterSpeed(10, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_13 -> ShutterSpeed(13, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_15 -> ShutterSpeed(15, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_20 -> ShutterSpeed(20, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_25 -> ShutterSpeed(25, 0.0f)
            SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_30 -> ShutterSpeed(30, 0.0f)
            SettingsDefinitions.ShutterSpeed.UNKNOWN -> ShutterSpeed(0, 0.0f)
            SettingsDefinitions.ShutterSpeed.AUTO -> ShutterSpeed(0, 0.0f)
          }

          shutterSpeedEvent[CameraKey.SHUTTER_SPEED] = shutterSpeed
          cameraEvents.trySendBlocking(shutterSpeedEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getShutterSpeed(shutterSpeedCallback)
  } else {
    camera.getShutterSpeed(shutterSpeedCallback)
  }

  val isoCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ISO> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get ISO: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.ISO?) {
        value?.let {
          val isoEvent = HashMap<String, Any>()
          isoEvent[CameraKey.ISO] = value
          cameraEvents.trySendBlocking(isoEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getISO(isoCallback)
  } else {
    camera.getISO(isoCallback)
  }

  val apertureCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.Aperture> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get aperture: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.Aperture?) {
        value?.let {
          val apertureEvent = HashMap<String, Any>()
          apertureEvent[CameraKey.APERTURE] = value
          cameraEvents.trySendBlocking(apertureEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getAperture(apertureCallback)
  } else {
    camera.getAperture(apertureCallback)
  }

  val photoFileFormatCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoFileFormat> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get photo file format: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.PhotoFileFormat?) {
        value?.let {
          val photoFileFormatEvent = HashMap<String, Any>()
          photoFileFormatEvent[CameraKey.PHOTO_FILE_FORMAT] = value
          cameraEvents.trySendBlocking(photoFileFormatEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getPhotoFileFormat(photoFileFormatCallback)
  } else {
    camera.getPhotoFileFormat(photoFileFormatCallback)
  }

  val photoAspectRatioCallback =
    object : CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio> {
      override fun onFailure(error: DJIError?) {
        if (error != null) {
          logger.error("Failed to get photo aspect ratio: $error")
        }
      }

      override fun onSuccess(value: SettingsDefinitions.PhotoAspectRatio?) {
        value?.let {
          val photoAspectRatioEvent = HashMap<String, Any>()
          photoAspectRatioEvent[CameraKey.PHOTO_ASPECT_RATIO] = value
          cameraEvents.trySendBlocking(photoAspectRatioEvent.toEvent())
        }
      }
    }

  if (lens != null) {
    lens.getPhotoAspectRatio(photoAspectRatioCallback)
  } else {
    camera.getPhotoAspectRatio(photoAspectRatioCallback)
  }
}

/**
 * Detaches only the two listeners set in bind. Getter requests that bind already issued are left
 * alone, and nothing here stops their callbacks from sending events afterwards.
 */
fun unbind(camera: Camera) {
  camera.setStorageStateCallBack(null)
  camera.setSystemStateCallback(null)
}

/**
 * Tags each map as a CAMERA event. handleCameraEvents copies only non-RESEND events into
 * cameraEventBuffer, so this tag decides whether a reading reaches the resend holder.
 */
private fun Map<String, Any>.toEvent() = EventData(this, EventSource.CAMERA)

/**
 * The SDK reports a state per storage medium, and only the one matching the location fetched in
 * bind is forwarded. Example: with SDCARD stored, an INTERNAL_STORAGE state is dropped, while an
 * SDCARD state becomes one six-key event.
 */
private fun onStorageState(
  storageLocation: AtomicReference<SettingsDefinitions.StorageLocation>,
  value: StorageState
) {
  if (storageLocation.get() == value.storageLocation) {
    val storageStateEvent = HashMap<String, Any>()

    // Converted to Int because handleCameraEvents decodes this key only in its Int branch. A value
    // of any other type would reach only the type warning.
    storageStateEvent[CustomEventKey.REMAINING_PHOTO_CAPTURE_COUNT.toString()] =
      value.availableCaptureCount.toInt()
    storageStateEvent[CustomEventKey.REMAINING_VIDEO_CAPTURE_SEC.toString()] =
      value.availableRecordingTimeInSeconds
    storageStateEvent[CustomEventKey.STORAGE_TOTAL_MB.toString()] = value.totalSpaceInMB
    storageStateEvent[CustomEventKey.STORAGE_FREE_MB.toString()] = value.remainingSpaceInMB
    storageStateEvent[CustomEventKey.STORAGE_FULL.toString()] = value.isFull
    storageStateEvent[CustomEventKey.STORAGE_ERROR.toString()] = value.hasError()

    cameraEvents.trySendBlocking(storageStateEvent.toEvent())
  }
}

/**
 * Sends four keys per call: camera mode, one combined photo flag, the recording flag and the
 * elapsed recording time.
 */
private fun onSystemState(systemState: SystemState) {
  val systemStateEvent = HashMap<String, Any>()
  systemStateEvent[CameraKey.MODE] = systemState.mode
  // True when any of the seven shooting flags is set. For example, a burst in progress with the
  // other six flags false still gives true, and all seven false gives false.
  systemStateEvent[CameraKey.IS_SHOOTING_PHOTO] =
    systemState.isShootingBurstPhoto
      || systemState.isShootingIntervalPhoto
      || systemState.isShootingPanoramaPhoto
      || systemState.isShootingRAWBurstPhoto
      || systemState.isShootingShallowFocusPhoto
      || systemState.isShootingSinglePhoto
      || systemState.isShootingSinglePhotoInRAWFormat
  systemStateEvent[CameraKey.IS_RECORDING] = systemState.isRecording
  systemStateEvent[CameraKey.CURRENT_VIDEO_RECORDING_TIME_IN_SECONDS] =
    systemState.currentVideoRecordingTimeInSeconds

  cameraEvents.trySendBlocking(systemStateEvent.toEvent())
}

/**
 * Hands the caller's listening function three things: the shared cameraEvents channel, the key
 * factory, and the same ten CameraKey names that bind reads once. The function can then post into
 * the channel that handleCameraEvents drains.
 */
fun listenCameraKeys(
  listeningFunction: (Channel<EventData>, (String) -> DJIKey, List<String>) -> Unit,
  cameraKey: (String) -> DJIKey
) {
  listeningFunction(
    cameraEvents,
    cameraKey,
    listOf(
      CameraKey.CAMERA_STORAGE_LOCATION,
      CameraKey.RESOLUTION_FRAME_RATE,
      CameraKey.VIDEO_FILE_FORMAT,
      CameraKey.DISPLAY_MODE,
      CameraKey.SHOOT_PHOTO_MODE,
      CameraKey.SHUTTER_SPEED,
      CameraKey.ISO,
      CameraKey.APERTURE,
      CameraKey.PHOTO_FILE_FORMAT,
      CameraKey.PHOTO_ASPECT_RATIO
    )
  )
}

/**
 * Keeps the last known value of every camera key and replays the whole set when a peer connects and
 * after a reconnect, so downstream sees full camera state even when nothing changed.
 */
fun CoroutineScope.resendCameraData(coreEvents: Flow<CoreEvent>): Job =
  launch {
    // Seeds the holder with a starting value per key. The zeros are Int, the type
    // handleCameraEvents decodes for those keys. SHUTTER_SPEED and RESOLUTION_FRAME_RATE hold
    // objects rather than single enum constants, so they start as null.
    val resendHolder = ResendHolder(
      mapOf(
        CustomEventKey.STORAGE_TOTAL_MB.toString() to 0,
        CustomEventKey.STORAGE_FREE_MB.toString() to 0,
        CustomEventKey.REMAINING_PHOTO_CAPTURE_COUNT.toString() to 0,
        CustomEventKey.REMAINING_VIDEO_CAPTURE_SEC.toString() to 0,
        CameraKey.CAMERA_STORAGE_LOCATION to SettingsDefinitions.StorageLocation.UNKNOWN,
        CameraKey.MODE to SettingsDefinitions.CameraMode.UNKNOWN,
        CameraKey.VIDEO_FILE_FORMAT to SettingsDefinitions.VideoFileFormat.UNKNOWN,
        CameraKey.SHOOT_PHOTO_MODE to SettingsDefinitions.ShootPhotoMode.UNKNOWN,
        CameraKey.SHUTTER_SPEED to null,
        CameraKey.ISO to SettingsDefinitions.ISO.UNKNOWN,
        CameraKey.APERTURE to SettingsDefinitions.Aperture.UNKNOWN,
        CameraKey.PHOTO_FILE_FORMAT to SettingsDefinitions.PhotoFileFormat.UNKNOWN,
        CameraKey.PHOTO_ASPECT_RATIO to SettingsDefinitions.PhotoAspectRatio.UNKNOWN,
        CameraKey.RESOLUTION_FRAME_RATE to null
      )
    )

    // Keeps the latest value of every camera key
    launch {
      // Runs concurrently with the resend collector. Both are children of the returned Job, so
      // cancelling it stops both.
      applyCameraEventBuffer(resendHolder)
    }

    // Re-sends the accumulated camera state when a peer connects and after a reconnect
    launch {
      // Shares resendHolder with the folding coroutine, so a replay sends whatever values have
      // been folded in by that moment.
      collectForResend(coreEvents, resendHolder)
    }
  }

/**
 * Rebinds whenever a core event reveals a camera different from the current one. Example: events
 * that see camera A, then A again, then B will bind A once, ignore the repeat, then unbind A and
 * bind B.
 */
private fun CoroutineScope.runDjiCameraSource(
  coreEvents: MutableSharedFlow<CoreEvent>
): Job =
  launch {
    var currentCamera: Camera? = null
    var discoveryJob: Job? = null

    // Unbinds the previous camera before binding lens 0 of the new one. These are the same steps
    // as cacheCamera, but on a local variable.
    fun onCameraDiscovered(camera: Camera) {
      logger.info("Camera discovered: ${camera.displayName}")
      currentCamera?.let { unbind(it) }
      currentCamera = camera
      bind(camera, camera.getLens(0))
    }

    launch {
      coreEvents.collect {
        // The product's camera is looked up afresh on every core event of any kind. A null camera
        // leaves the current binding untouched.
        val camera = DJISDKManager.getInstance().product?.camera
        if (camera != null && camera != currentCamera) {
          // A discovery job that has not started yet is cancelled before it can bind, so only the
          // newest camera found is bound.
          discoveryJob?.cancel()
          discoveryJob = launch { onCameraDiscovered(camera) }
        }
      }
    }
  }

/**
 * Turns each camera event into at most one EntityValues message for the vehicle and emits it on
 * telemetryOut. It consumes cameraEvents until that channel is closed. A Channel delivers each
 * element to one receiver, so two running copies would split the events between them.
 */
fun CoroutineScope.handleCameraEvents(vehicle: VehicleData, telemetryOut: MutableSharedFlow<DataEnvelope>): Job =
  launch {
    // A name-based UUID built from a fixed prefix plus the vehicle id, so the same vehicle always
    // yields the same camera entity id.
    val id = UUID.nameUUIDFromBytes("Dji.CameraId-1-${vehicle.id}".toByteArray()).toProtoId()

    for (event in cameraEvents) {
      // Only readings not tagged RESEND go to the resend buffer, so only fresh readings update the
      // holder's last-known values.
      if (event.eventSource != EventSource.RESEND) {
        cameraEventBuffer.send(event)
      }

      // Each matched key below reads valuesDji.builder, while keys that end in a warning do not.
      // The isCreated() check at the end decides whether this event produces any output.
      val valuesDji = LazyBuilder(ValuesDji::newBuilder)

      // Dispatch is by the value's runtime type first, then by key, so both must agree. A
      // system-state event, for instance, sends MODE through the CameraMode branch and
      // IS_SHOOTING_PHOTO and IS_RECORDING through the Boolean branch, all into one builder. A
      // known key carrying another type, such as a Long for STORAGE_TOTAL_MB, reaches only the
      // final type warning.
      event.dataMap.forEach { (key, value) ->
        when (value) {
          is Boolean -> {
            when (key) {
              CustomEventKey.STORAGE_FULL.toString() -> valuesDji.builder.setIsStorageFull(value)
              CustomEventKey.STORAGE_ERROR.toString() -> valuesDji.builder.setIsStorageError(value)
              CameraKey.IS_SHOOTING_PHOTO -> valuesDji.builder.setIsShootingPhoto(value)
              CameraKey.IS_RECORDING -> valuesDji.builder.setIsRecordingVideo(value)
              else -> warnUnexpectedKey(key)
            }
          }

          is Int -> {
            when (key) {
              CustomEventKey.STORAGE_TOTAL_MB.toString() -> valuesDji.builder.setStorageTotalMb(value)
              CustomEventKey.STORAGE_FREE_MB.toString() -> valuesDji.builder.setStorageFreeMb(value)
              CustomEventKey.REMAINING_PHOTO_CAPTURE_COUNT.toString() ->
                valuesDji.builder.setRemainingPhotoCaptureCount(value)

              CustomEventKey.REMAINING_VIDEO_CAPTURE_SEC.toString() ->
                valuesDji.builder.setRemainingVideoCaptureSec(value)

              CameraKey.CURRENT_VIDEO_RECORDING_TIME_IN_SECONDS ->
                valuesDji.builder.setCurrentVideoRecordingSec(value)

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.StorageLocation -> {
            when (key) {
              // Only internal storage and SD card are distinguished, and any other location
              // becomes UNKNOWN.
              CameraKey.CAMERA_STORAGE_LOCATION -> valuesDji.builder.setStorageLocation(
                when (value) {
                  SettingsDefinitions.StorageLocation.INTERNAL_STORAGE -> DjiStorageLocation.Enum.INTERNAL
                  SettingsDefinitions.StorageLocation.SDCARD -> DjiStorageLocation.Enum.SDCARD
                  else -> DjiStorageLocation.Enum.UNKNOWN
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.CameraMode -> {
            when (key) {
              // Photo and video modes map directly, and every other SDK mode becomes UNKNOWN.
              CameraKey.MODE ->
                valuesDji.builder.setCameraMode(
                  when (value) {
                    SettingsDefinitions.CameraMode.SHOOT_PHOTO -> DjiCameraMode.Enum.PHOTO
                    SettingsDefinitions.CameraMode.RECORD_VIDEO -> DjiCameraMode.Enum.VIDEO
                    else -> DjiCameraMode.Enum.UNKNOWN
                  }
                )

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.VideoFileFormat -> {
            when (key) {
              // Plain sequence and TIFF sequence stay separate values, and any other format
              // becomes UNKNOWN.
              CameraKey.VIDEO_FILE_FORMAT -> valuesDji.builder.setVideoFileFormat(
                when (value) {
                  SettingsDefinitions.VideoFileFormat.MOV -> DjiVideoFileFormat.Enum.MOV
                  SettingsDefinitions.VideoFileFormat.MP4 -> DjiVideoFileFormat.Enum.MP4
                  SettingsDefinitions.VideoFileFormat.SEQ -> DjiVideoFileFormat.Enum.SEQUENCE
                  SettingsDefinitions.VideoFileFormat.TIFF_SEQ ->
                    DjiVideoFileFormat.Enum.TIFF_SEQUENCE

                  else -> DjiVideoFileFormat.Enum.UNKNOWN
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          is ResolutionAndFrameRate -> {
            when (key) {
              // Width, height and frame rate are written together for this key, so one event
              // replaces the whole previous resolution in the message.
              CameraKey.RESOLUTION_FRAME_RATE -> {
                when (value.resolution) {
                  // These cases have no concrete size and are written as width 0, height 0, so a
                  // zero pair means no concrete resolution.
                  SettingsDefinitions.VideoResolution.RESOLUTION_MAX,
                  SettingsDefinitions.VideoResolution.NO_SSD_VIDEO,
                  SettingsDefinitions.VideoResolution.UNKNOWN,
                  null -> valuesDji.setVideoResolution(0, 0)

                  SettingsDefinitions.VideoResolution.RESOLUTION_336x256 -> valuesDji.setVideoResolution(336, 256)
                  SettingsDefinitions.VideoResolution.RESOLUTION_640x480 -> valuesDji.setVideoResolution(640, 480)
                  SettingsDefinitions.VideoResolution.RESOLUTION_640x512 -> valuesDji.setVideoResolution(640, 512)
                  SettingsDefinitions.VideoResolution.RESOLUTION_1280x720 ->
                    valuesDji.setVideoResolution(
                      1280,
                      720
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080 ->
                    valuesDji.setVideoResolution(
                      1920,
                      1080
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_2704x1520 ->
                    valuesDji.setVideoResolution(
                      2704,
                      1520
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_2720x1530 ->
                    valuesDji.setVideoResolution(
                      2720,
                      1530
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_3840x1572 ->
                    valuesDji.setVideoResolution(
                      3840,
                      1572
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160 ->
                    valuesDji.setVideoResolution(
                      3840,
                      2160
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_4096x2160 ->
                    valuesDji.setVideoResolution(
                      4096,
                      2160
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_4608x2160 ->
                    valuesDji.setVideoResolution(
                      4608,
                      2160
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_4608x2592 ->
                    valuesDji.setVideoResolution(
                      4608,
                      2592
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_5280x2160 ->
                    valuesDji.setVideoResolution(
                      5280,
                      2160
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_5472x3078 ->
                    valuesDji.setVideoResolution(
                      5472,
                      3078
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_5760X3240 ->
                    valuesDji.setVideoResolution(
                      5760,
                      3240
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_6016X3200 ->
                    valuesDji.setVideoResolution(
                      6016,
                      3200
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_2048x1080 ->
                    valuesDji.setVideoResolution(
                      2048,
                      1080
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_5280x2972 ->
                    valuesDji.setVideoResolution(
                      5280,
                      2972
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_3712x2088 ->
                    valuesDji.setVideoResolution(
                      3712,
                      2088
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_3944x2088 ->
                    valuesDji.setVideoResolution(
                      3944,
                      2088
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_2688x1512 ->
                    valuesDji.setVideoResolution(
                      2688,
                      1512
                    )

                  SettingsDefinitions.VideoResolution.RESOLUTION_640x360 -> valuesDji.setVideoResolution(640, 360)
                  SettingsDefinitions.VideoResolution.RESOLUTION_720x576 -> valuesDji.setVideoResolution(720, 576)
                  SettingsDefinitions.VideoResolution.RESOLUTION_7680x4320 ->
                    valuesDji.setVideoResolution(
                      7680,
                      4320
                    )
                }

                // As an expression without an else, this when must list every VideoFrameRate
                // constant, so an SDK update that adds one fails the build here. Example:
                // FRAME_RATE_29_DOT_970_FPS is written as 29.97f, and UNKNOWN or a null rate as
                // 0f.
                valuesDji.builder.setVideoFrameRate(
                  when (value.frameRate) {
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_23_DOT_976_FPS -> 23.976f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_24_FPS -> 24f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_25_FPS -> 25f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_29_DOT_970_FPS -> 29.97f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_30_FPS -> 30f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_47_DOT_950_FPS -> 47.95f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_48_FPS -> 48f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_50_FPS -> 50f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_59_DOT_940_FPS -> 59.94f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_60_FPS -> 60f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_96_FPS -> 96f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_100_FPS -> 100f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_120_FPS -> 120f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_240_FPS -> 240f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_7_DOT_5_FPS -> 7.5f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_90_FPS -> 90f
                    SettingsDefinitions.VideoFrameRate.FRAME_RATE_8_DOT_7_FPS -> 8.7f
                    SettingsDefinitions.VideoFrameRate.UNKNOWN, null -> 0f
                  }
                )
              }

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.ShootPhotoMode -> {
            when (key) {
              // AEB becomes AUTO_EXPOSURE_BRACKETING. Only five modes are distinguished, and the
              // rest become UNKNOWN.
              CameraKey.SHOOT_PHOTO_MODE -> valuesDji.builder.setPhotoShootMode(
                when (value) {
                  SettingsDefinitions.ShootPhotoMode.SINGLE -> DjiPhotoShootMode.Enum.SINGLE
                  SettingsDefinitions.ShootPhotoMode.INTERVAL -> DjiPhotoShootMode.Enum.INTERVAL
                  SettingsDefinitions.ShootPhotoMode.BURST -> DjiPhotoShootMode.Enum.BURST
                  SettingsDefinitions.ShootPhotoMode.AEB ->
                    DjiPhotoShootMode.Enum.AUTO_EXPOSURE_BRACKETING

                  SettingsDefinitions.ShootPhotoMode.HDR -> DjiPhotoShootMode.Enum.HDR
                  else -> DjiPhotoShootMode.Enum.UNKNOWN
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          is ShutterSpeed -> {
            when (key) {
              // The ShutterSpeed built in bind is copied field by field, so AUTO and UNKNOWN
              // arrive here as 0 and 0.
              CameraKey.SHUTTER_SPEED -> {
                valuesDji.builder.setShutterSpeedNumerator(value.numerator)
                valuesDji.builder.setShutterSpeedDenominator(value.denominator)
              }

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.ISO -> {
            when (key) {
              // AUTO, FIXED and the ten numbered values map one to one, and any other ISO constant
              // becomes UNKNOWN.
              CameraKey.ISO -> valuesDji.builder.setIso(
                when (value) {
                  SettingsDefinitions.ISO.AUTO -> DjiISO.Enum.AUTO
                  SettingsDefinitions.ISO.FIXED -> DjiISO.Enum.FIXED
                  SettingsDefinitions.ISO.ISO_50 -> DjiISO.Enum.ISO_50
                  SettingsDefinitions.ISO.ISO_100 -> DjiISO.Enum.ISO_100
                  SettingsDefinitions.ISO.ISO_200 -> DjiISO.Enum.ISO_200
                  SettingsDefinitions.ISO.ISO_400 -> DjiISO.Enum.ISO_400
                  SettingsDefinitions.ISO.ISO_800 -> DjiISO.Enum.ISO_800
                  SettingsDefinitions.ISO.ISO_1600 -> DjiISO.Enum.ISO_1600
                  SettingsDefinitions.ISO.ISO_3200 -> DjiISO.Enum.ISO_3200
                  SettingsDefinitions.ISO.ISO_6400 -> DjiISO.Enum.ISO_6400
                  SettingsDefinitions.ISO.ISO_12800 -> DjiISO.Enum.ISO_12800
                  SettingsDefinitions.ISO.ISO_25600 -> DjiISO.Enum.ISO_25600
                  else -> DjiISO.Enum.UNKNOWN
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.Aperture -> {
            when (key) {
              // Written as an f-number, so F_5_DOT_6 becomes 5.6f. Unlisted apertures, UNKNOWN
              // included, become 0.0f, so zero means not known.
              CameraKey.APERTURE -> valuesDji.builder.setAperture(
                when (value) {
                  SettingsDefinitions.Aperture.F_1_DOT_6 -> 1.6f
                  SettingsDefinitions.Aperture.F_1_DOT_7 -> 1.7f
                  SettingsDefinitions.Aperture.F_1_DOT_8 -> 1.8f
                  SettingsDefinitions.Aperture.F_2 -> 2f
                  SettingsDefinitions.Aperture.F_2_DOT_2 -> 2.2f
                  SettingsDefinitions.Aperture.F_2_DOT_4 -> 2.4f
                  SettingsDefinitions.Aperture.F_2_DOT_5 -> 2.5f
                  SettingsDefinitions.Aperture.F_2_DOT_6 -> 2.6f
                  SettingsDefinitions.Aperture.F_2_DOT_8 -> 2.8f
                  SettingsDefinitions.Aperture.F_3_DOT_2 -> 3.2f
                  SettingsDefinitions.Aperture.F_3_DOT_4 -> 3.4f
                  SettingsDefinitions.Aperture.F_3_DOT_5 -> 3.5f
                  SettingsDefinitions.Aperture.F_4 -> 4f
                  SettingsDefinitions.Aperture.F_4_DOT_5 -> 4.5f
                  SettingsDefinitions.Aperture.F_4_DOT_8 -> 4.8f
                  SettingsDefinitions.Aperture.F_5 -> 5f
                  SettingsDefinitions.Aperture.F_5_DOT_6 -> 5.6f
                  SettingsDefinitions.Aperture.F_6_DOT_3 -> 6.3f
                  SettingsDefinitions.Aperture.F_6_DOT_8 -> 6.8f
                  SettingsDefinitions.Aperture.F_7_DOT_1 -> 7.1f
                  SettingsDefinitions.Aperture.F_8 -> 8f
                  SettingsDefinitions.Aperture.F_9 -> 9f
                  SettingsDefinitions.Aperture.F_9_DOT_6 -> 9.6f
                  SettingsDefinitions.Aperture.F_10 -> 10f
                  SettingsDefinitions.Aperture.F_11 -> 11f
                  SettingsDefinitions.Aperture.F_13 -> 13f
                  SettingsDefinitions.Aperture.F_14 -> 14f
                  SettingsDefinitions.Aperture.F_16 -> 16f
                  SettingsDefinitions.Aperture.F_18 -> 18f
                  SettingsDefinitions.Aperture.F_19 -> 19f
                  SettingsDefinitions.Aperture.F_20 -> 20f
                  SettingsDefinitions.Aperture.F_22 -> 22f
                  else -> 0.0f
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.PhotoFileFormat -> {
            when (key) {
              CameraKey.PHOTO_FILE_FORMAT -> valuesDji.builder.setPhotoFileFormat(
                when (value) {
                  SettingsDefinitions.PhotoFileFormat.RAW -> DjiPhotoFileFormat.Enum.RAW
                  SettingsDefinitions.PhotoFileFormat.JPEG -> DjiPhotoFileFormat.Enum.JPEG
                  SettingsDefinitions.PhotoFileFormat.RAW_AND_JPEG ->
                    DjiPhotoFileFormat.Enum.RAW_AND_JPEG

                  // Consolidates 8 & 14 bit representations.
                  SettingsDefinitions.PhotoFileFormat.TIFF_14_BIT,
                  SettingsDefinitions.PhotoFileFormat.TIFF_8_BIT -> DjiPhotoFileFormat.Enum.TIFF

                  else -> DjiPhotoFileFormat.Enum.UNKNOWN
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          is SettingsDefinitions.PhotoAspectRatio -> {
            when (key) {
              // Three ratios are carried, and any other becomes UNKNOWN.
              CameraKey.PHOTO_ASPECT_RATIO -> valuesDji.builder.setPhotoAspectRatio(
                when (value) {
                  SettingsDefinitions.PhotoAspectRatio.RATIO_4_3 ->
                    DjiPhotoAspectRatio.Enum.RATIO_4_3

                  SettingsDefinitions.PhotoAspectRatio.RATIO_3_2 ->
                    DjiPhotoAspectRatio.Enum.RATIO_3_2

                  SettingsDefinitions.PhotoAspectRatio.RATIO_16_9 ->
                    DjiPhotoAspectRatio.Enum.RATIO_16_9

                  else -> DjiPhotoAspectRatio.Enum.UNKNOWN
                }
              )

              else -> warnUnexpectedKey(key)
            }
          }

          else -> {
            // Any value type without a branch above ends here and is only logged. This includes
            // the DisplayMode values that bind sends, since no branch exists for that type.
            logger.warn("$key -> $value: Unexpected value type: ${value.javaClass}")
          }
        }
      }

      // Each emitted message carries only the fields this one event set, not the full camera
      // state, because a new builder is made per event.
      if (valuesDji.isCreated()) {
        val valuesBuilder = EntityValues.newBuilder().apply {
          // Stamped when the event is converted, not when the SDK produced the reading.
          setTimestamp(Instant.now().toProtoTimestamp())
          setId(id)
          setEntityType(EntityType.CAMERA)
          // The platform is the same constant for every camera this code reports.
          setPlatform(Platform.DJI_M2)
          // Links the camera entity to its vehicle, whose id also seeds the camera id above.
          setPartOf(vehicle.id)
          setValuesDji(valuesDji.builder.build())
        }

        // emit may suspend, depending on how telemetryOut was created. While it does, this loop
        // stops reading, and cameraEvents can fill until the SDK callbacks block.
        telemetryOut.emit(DataEnvelope.newBuilder().apply { entityValues = valuesBuilder.build() }.build())
      }
    }
  }

/**
 * Both dimensions go through builder, so a resolution event counts as content even when written as
 * 0 by 0.
 */
private fun LazyBuilder<ValuesDji.Builder>.setVideoResolution(width: Int, height: Int) {
  builder.setVideoResolutionWidth(width)
  builder.setVideoResolutionHeight(height)
}
