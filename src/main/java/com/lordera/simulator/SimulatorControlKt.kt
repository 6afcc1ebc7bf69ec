/*
 * Runs a UDP control service that receives protobuf simulator-state commands, turns the connected
 * DJI aircraft's flight simulator on or off, and sends a result message back to each sender. Each
 * datagram is parsed in the network handler, and a coroutine is launched for it. That coroutine
 * resolves the aircraft's simulator, drives it through suspend wrappers around the SDK's
 * callback-based start and stop, and writes the result back through the same channel context. A
 * command that parses but fails is answered with an error result, while a datagram that cannot be
 * parsed is only logged.
 */
package com.lordera.simulator

import lordera.proto.cmd.dji.CmdDji.DjiSimulatorState
import lordera.proto.cmd.dji.CmdDji.DjiSimulatorStateCmd
import lordera.proto.cmd.dji.CmdDji.DjiSimulatorStateResult
import lordera.std.logging.LoggerFactory
import lordera.std.tools.ListenAddress
import lordera.std.tools.closeQuietly
import lordera.std.tools.startUdpService
import lordera.std.tools.toByteArray
import lordera.std.tools.waitCancelAndThen
import dji.common.error.DJIError
import dji.common.flightcontroller.simulator.InitializationData
import dji.common.model.LocationCoordinate2D
import dji.common.util.CommonCallbacks
import dji.sdk.flightcontroller.Simulator
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.DatagramPacket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private val logger by lazy { LoggerFactory.getLogger {} }

// Listens for simulator state commands and answers each one with the resulting state.
fun CoroutineScope.startSimulatorControl(listenOn: ListenAddress): Job =
    launch {
        val service = startUdpService(listenOn) { ctx, msg -> handleDatagram(ctx, msg) }
        // The UDP service is closed only inside this block, so it stays open for as long as the
        // launched Job runs.
        waitCancelAndThen {
            logger.info("Stopping ...")
            service.closeQuietly()
        }
    }

/**
 * Parsing runs synchronously in the network handler, so a malformed datagram throws here, reaches
 * the outer catch and gets no reply. Only the SDK work is moved into a coroutine, so the handler
 * returns without waiting for simulator callbacks.
 */
private fun CoroutineScope.handleDatagram(ctx: ChannelHandlerContext?, msg: DatagramPacket) =
    try {
        val buf = msg.content()
        val cmd = DjiSimulatorStateCmd.parseFrom(buf.toByteArray())
        val host = msg.sender().hostString
        val port = msg.sender().port
        logger.debug("Got command: $cmd from: $host:$port")
        // Each command gets its own coroutine in the caller's scope, so several commands can be in
        // progress at once.
        launch {
            // A command that cannot be carried out is answered with the error
            val result = try {
                handleSimulatorCmd(cmd)
            } catch (e: Exception) {
                logger.error("Failed to handle cmd: $e")
                DjiSimulatorStateResult.newBuilder().apply {
                    cmdId = cmd.cmdId
                    error = true
                    // Protobuf string setters reject null, so a missing exception message falls
                    // back to the exception's text form.
                    errorMsg = e.message ?: e.toString()
                }.build()
            }
            sendResponse(ctx, msg, result)
        }
    } catch (e: Exception) {
        logger.error("Failed to handle cmd: $e")
    }

private fun sendResponse(ctx: ChannelHandlerContext?, packet: DatagramPacket, result: DjiSimulatorStateResult) =
    writeResponse(ctx, packet, result)

private fun writeResponse(ctx: ChannelHandlerContext?, packet: DatagramPacket, result: DjiSimulatorStateResult) {
    val buf = Unpooled.wrappedBuffer(result.toByteArray())
    // The reply goes to the sender address of the incoming packet; with a null context, nothing is
    // sent.
    ctx?.writeAndFlush(DatagramPacket(buf, packet.sender()))
}

/**
 * Each missing link in the product, flight controller and simulator chain throws, and
 * handleDatagram turns that into an error result. Every reply echoes the command id and carries
 * the simulator state as this method sees it.
 */
private suspend fun handleSimulatorCmd(cmd: DjiSimulatorStateCmd): DjiSimulatorStateResult {
    val product = DJISDKManager.getInstance().product ?: throw Exception("Unexpected null product")
    if (product !is Aircraft) throw Exception("Not an Aircraft")
    val flightController = product.flightController ?: throw Exception("Unexpected null flight controller")
    val simulator = flightController.simulator ?: throw Exception("Unexpected null simulator")

    val state = DjiSimulatorState.newBuilder()
    val response = DjiSimulatorStateResult.newBuilder()
    .apply { this.cmdId = cmd.cmdId }

    // Any requested state other than ENABLED or DISABLED throws, which is also answered as an
    // error result.
    when(cmd.toState.state) {

        DjiSimulatorState.SimulatorState.ENABLED -> {
            // A request that matches the current state is not an SDK call. It is reported with
            // error set and the unchanged state, e.g. ENABLED while already active gives
            // error=true and state ENABLED.
            if (!simulator.isSimulatorActive) {
                val simData = InitializationData.createInstance(
                    LocationCoordinate2D(cmd.toState.latitude, cmd.toState.longitude),
                    10,
                    cmd.toState.satelliteCount
                )
                val err = simulator.startSimulator(simData)
                if (err != null) {
                    response.apply {
                        this.error = true
                        this.errorMsg = "Simulator error: " + err.errorCode + " " + err.description
                    }
                    // A failed start reports DISABLED alongside the SDK error code and
                    // description.
                    state.apply {
                        this.state = DjiSimulatorState.SimulatorState.DISABLED
                    }
                    logger.error(response.errorMsg)
                    return response.buildResult(state)
                } else state.apply { this.state = DjiSimulatorState.SimulatorState.ENABLED }
                return response.buildResult(state)
            } else {
                response.apply {
                    this.error = true
                    this.errorMsg = "Simulator already enabled"
                }
                state.apply { this.state = DjiSimulatorState.SimulatorState.ENABLED }
                logger.info(response.errorMsg)
                return response.buildResult(state)
            }
        }

        DjiSimulatorState.SimulatorState.DISABLED -> {
            if (simulator.isSimulatorActive) {
                val err = simulator.stopSimulator()
                if (err == null) {
                    state.apply {
                        this.state = DjiSimulatorState.SimulatorState.DISABLED
                    }
                } else {
                    response.apply {
                        this.error = true
                        this.errorMsg = "Simulator error: " + err.errorCode + " " + err.description
                    }
                    // This branch reports DISABLED even though the stop call returned an error.
                    state.apply {
                        this.state = DjiSimulatorState.SimulatorState.DISABLED
                    }
                    logger.error(response.errorMsg)
                }
                return response.buildResult(state)
            } else {
                response.apply {
                    this.error = true
                    this.errorMsg = "Simulator already disabled"
                }
                state.apply { this.state = DjiSimulatorState.SimulatorState.DISABLED }
                logger.info(response.errorMsg)
                return response.buildResult(state)
            }
        }

        else -> throw Exception("Unexpected state from cmd")
    }
}

/**
 * The state builder is built into a snapshot and attached before the result itself is built, so
 * the reply always includes currentState.
 */
private fun DjiSimulatorStateResult.Builder.buildResult(state: DjiSimulatorState.Builder): DjiSimulatorStateResult {
    this.currentState = state.build()
    return build()
}

/**
 * Resumes with null on success or with the SDK's error. If the waiting coroutine is cancelled
 * first, a later callback resume is ignored, although the start call itself still proceeds.
 */
private suspend fun Simulator.startSimulator(data: InitializationData): DJIError? =
    suspendCancellableCoroutine {
        logger.info("Starting simulator: Satellites = ${data.satelliteCount}, Lat = ${data.location.latitude}, Lon = ${data.location.longitude}")
        this.start(
            data,
            object : CommonCallbacks.CompletionCallback<DJIError> {
                override fun onResult(error: DJIError?) {
                    it.resume(error)
                }
            }
        )
    }

/**
 * Uses the same callback-to-suspend pattern as startSimulator, with a null result meaning the stop
 * succeeded.
 */
private suspend fun Simulator.stopSimulator(): DJIError? =
    suspendCancellableCoroutine {
        logger.info("Stop simulator")
        this.stop(
            object : CommonCallbacks.CompletionCallback<DJIError> {
                override fun onResult(error: DJIError?) {
                    it.resume(error)
                }
            }
        )
    }
