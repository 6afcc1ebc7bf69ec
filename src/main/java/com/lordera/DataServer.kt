/*
 * Runs a bindable Android service that, on a start intent with START_ACTION, reads and validates a
 * DataServerConfig, loads the native RTP libraries and builds the video and telemetry sources
 * around two shared flows. It then hands them to startServices and keeps the returned job. The
 * started flag lets only the first successful start build a pipeline. On destroy, release cancels
 * that job before closing RtpNative and the DJI SDK. Clients that bind get the service instance
 * itself through LocalBinder.
 */
package com.lordera

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.widget.Toast
import androidx.lifecycle.LifecycleService
import lordera.std.tools.add
import lordera.std.tools.isEmulator
import com.lordera.events.VehicleSource
import com.lordera.messages.DataEnvelope
import lordera.std.events.CoreEvent
import com.lordera.mission.events
import com.lordera.rtp.RtpNative
import com.lordera.telemetry.DjiCameraSource
import com.lordera.telemetry.DjiMissionSource
import com.lordera.telemetry.DjiTelemetrySource
import com.lordera.telemetry.RCTelemetrySource
import com.lordera.video.DjiVideoSource
import com.lordera.video.PlaybackVideoSource
import com.lordera.video.VideoSource
import dji.sdk.sdkmanager.DJISDKManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking

class DataServer : LifecycleService() {

    private val binder = LocalBinder()
    private var rtpNative: RtpNative? = null
    private val started = AtomicBoolean(false)
    private var sessionJob: Job? = null

    override fun onBind(intent: Intent): IBinder {
        logger.info("Binding ...")
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        logger.info("Creating ...")
        super.onCreate()
    }

    override fun onDestroy() {
        logger.info("Destroying ...")
        release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        logger.info("Starting ...")
        // A restart with a null intent, another action or an already running pipeline only logs.
        // If validate or startPipeline throws, started stays false, so a later start command can
        // try again.
        if (intent != null && intent.action == START_ACTION && !started.get()) {

            val config = intent.toServerConfig().validate()
            startPipeline(config, applicationContext)
            super.onStartCommand(intent, flags, startId)
            started.set(true)
        }

        // START_STICKY asks the system to recreate the service after it is killed, usually with a
        // null intent, which the check above skips.
        return START_STICKY
    }

    // Stops the running session, then frees the native RTP and DJI SDK resources
    private fun release() {
        // Blocks the calling thread until the session coroutine has finished cancelling, so
        // rtpNative is closed only after the session job has ended.
        runBlocking {
            sessionJob?.cancelAndJoin()
        }
        rtpNative?.close()
        DJISDKManager.getInstance()?.destroy()
    }

    private fun startPipeline(
        config: DataServerConfig,
        context: Context
    ) {
        try {
            logger.info("Initialize RTP native libraries")
            // The failure is shown to the user and then rethrown, so onStartCommand fails and
            // started is never set.
            RtpNative.init(context)
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            throw e
        }

        val rtp = RtpNative()
        rtpNative = rtp
        logger.debug(rtp.getGStreamerInfo())
        // No replay, so a collector that subscribes late misses earlier envelopes. The 512-slot
        // buffer lets emitters go on without suspending until it fills.
        val telemetryChannel = MutableSharedFlow<DataEnvelope>(0, 512)
        val coreEvents = MutableSharedFlow<CoreEvent>(0, 16)
        add(RCTelemetrySource(context, coreEvents, telemetryChannel))
        // On an emulator, recorded playback stands in for the DJI video feed, and the DJI-only
        // sources below are skipped.
        val videoSource : VideoSource = add(if (isEmulator()) PlaybackVideoSource() else  DjiVideoSource(context, coreEvents))
        if (!isEmulator()) {
            add(DjiTelemetrySource(coreEvents, telemetryChannel))
            add(DjiMissionSource(events, coreEvents, telemetryChannel))
            add(VehicleSource(coreEvents))
            add(DjiCameraSource(coreEvents))
        }
        sessionJob = startServices(
            config,
            context,
            rtp,
            videoSource,
            telemetryChannel,
            coreEvents)
    }

    /**
     * Works only for in-process clients, since getService hands back the service object directly.
     */
    inner class LocalBinder : Binder()
    {
        fun getService() : DataServer = this@DataServer
    }
}
