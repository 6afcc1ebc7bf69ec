/*
 * Keeps at most one camera-polling coroutine alive while consuming a shared stream of core events.
 * A vehicle-connected event cancels and awaits any earlier poll, then launches one that looks up
 * the SDK product's camera and retries while none is found, passing a found camera to cacheCamera.
 * A reconnect event only cancels the running poll. The job and the camera sit in Ref holders the
 * caller shares, so it sees each new job.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.logging.LoggerFactory
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import dji.sdk.base.BaseProduct
import dji.sdk.camera.Camera
import dji.sdk.sdkmanager.DJISDKManager
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private val logger by lazy { LoggerFactory.logger {} }

suspend fun CoroutineScope.listenToCoreEvents(
    coreEvents: SharedFlow<CoreEvent>,
    cameraPollingJob: Ref.ObjectRef<Job?>,
    cachedCamera: Ref.ObjectRef<Camera>
) {
    // A SharedFlow never completes, so this call returns only when the calling coroutine is
    // cancelled.
    coreEvents.collect {
        when (it) {
            is VehicleConnectedEvent -> {
                // Waiting for the old poll to end keeps two polls from caching a camera at once.
                cameraPollingJob.element?.cancelAndJoin()
                cameraPollingJob.element = launch {
                    // Poll for the camera up to 5 times, 5 seconds apart
                    var product: BaseProduct? =DJISDKManager.getInstance().product
                    var camera: Camera? = product?.camera
                    var attempts = 5
                    // One lookup before the loop plus up to five retries: attempts falls from 5 to
                    // 0 over five 5-second delays, about 25 seconds in all; isActive ends the loop
                    // once the job is cancelled.
                    while(isActive && camera == null && attempts > 0) {
                        logger.info("Camera not found, trying again...")
                        delay(5.seconds)
                        product = DJISDKManager.getInstance().product
                        camera = product?.camera
                        attempts--
                    }

                    camera?.apply {
                        cacheCamera(cachedCamera, this)
                    } ?: run {
                        logger.info("Camera not found, gave up")
                    }
                }
            }
            is ReconnectEvent -> {
                cameraPollingJob.element?.cancelAndJoin()
            }
            else -> Unit
        }
    }
}
