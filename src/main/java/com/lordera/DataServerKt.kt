@file:JvmName("DataServerKt")

package com.lordera

import android.content.Context
import android.content.Intent
import lordera.std.events.CoreEvent
import lordera.std.events.PeerEventState
import lordera.std.events.PeerStateEvent
import lordera.std.events.startPeerSource
import lordera.std.logging.LoggerFactory
import lordera.std.messaging.startDataEnvelopeSender
import lordera.std.tools.HostPort
import com.lordera.messages.DataEnvelope
import com.lordera.messages.webrtc.Webrtc
import com.lordera.rtp.RtpNative
import com.lordera.rtp.startVideoService
import com.lordera.simulator.startSimulatorControl
import com.lordera.telemetry.runTelemetryLogger
import com.lordera.video.VideoSource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

const val PREFERENCES_NAME = "com.lordera.DataServer.PREFERENCES"

/**
 * Created on first use and shared by every function in this module.
 */
internal val logger by lazy{ LoggerFactory.logger{} }

const val START_ACTION = "com.lordera.action.START_DATA_SERVER"

fun createStartIntent(
    context:Context,
    lordeRaApiKey: String
) = Intent(context, DataServer::class.java).apply{
    action = START_ACTION
    // The extra keys here must match the names toServerConfig reads, or the config will fail or
    // fall back to 0.
    putExtra("lordeRaApiKey", lordeRaApiKey)
    putExtra("listenHost", "0.0.0.0")
    putExtra("peerDiscoveryPort", 50020)
    putExtra("telemetryServicePort", 50002)
    putExtra("rtpSignalerPort", 50004)
    putExtra("rtpVideoOutputPort", 51101)
}

fun startServices(
    config: DataServerConfig,
    context: Context,
    rtpNative: RtpNative,
    videoSource: VideoSource,
    telemetrySource: Flow<DataEnvelope>,
    coreEvents: MutableSharedFlow<CoreEvent>
): Job = SupervisorJob().also{ job ->
    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        logger.error("Error: ", exception)
        throw exception
    }
    // The supervisor covers only this one outer launch; the services below are its ordinary
    // children, so one failing cancels the rest.
    CoroutineScope(job + Dispatchers.IO + exceptionHandler).launch {
        // CoreEvent Listeners
        launch(){ // Peer state listener
            // collect on a shared flow does not finish, so this listener runs until the job is
            // cancelled.
            coreEvents.collect{
                if(it is PeerStateEvent){
                    when(it.state){
                        PeerEventState.CONNECT -> { logger.info{"Peer joined"} }
                        PeerEventState.DISCONNECT -> { logger.info{"Peer disconnect"} }
                        else -> {}
                    }
                }
            }
        }
        // Start Peer discovery service
        launch(){ startPeerSource(HostPort(config.listenHost, config.peerDiscoveryPort), coreEvents) }
        // Start video services
        launch{
            // Both channels buffer up to 256 signals and exist only for this video service call.
            val peerSignalsIn = Channel<Webrtc.Signal>(256)
            val peerSignalsOut = Channel<Webrtc.Signal>(256)
            startVideoService(config.listenHost, config.rtpSignalerPort, config.rtpVideoOutputPort, rtpNative, videoSource, coreEvents, peerSignalsIn, peerSignalsOut)
        }
        // -- Start Telemetry services
        launch{ startDataEnvelopeSender(config.listenHost, config.telemetryServicePort, coreEvents, telemetrySource) }
        // The sender and this logger each collect telemetrySource on their own.
        launch{ runTelemetryLogger(context, coreEvents, telemetrySource) }
        // Start Local simulation control service
        launch{ startSimulatorControl(HostPort(config.listenHost, 50040)) }
    }
}

fun Intent.toServerConfig() = DataServerConfig(
    lordeRaApiKey = getStringExtra("lordeRaApiKey") ?: throw Exception("Missing key: lordeRaApiKey"),
    listenHost = getStringExtra("listenHost") ?: throw Exception("Missing key: listenHost"),
    peerDiscoveryPort = getIntExtra("peerDiscoveryPort",0),
    telemetryServicePort = getIntExtra("telemetryServicePort",0),
    rtpSignalerPort = getIntExtra("rtpSignalerPort",0),
    rtpVideoOutputPort = getIntExtra("rtpVideoOutputPort",0)
)
