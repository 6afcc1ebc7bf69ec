/*
 * Polls the DJI SDK to track whether an aircraft is connected, and publishes connect, change and
 * disconnect events to a shared flow. VehicleSource starts the loop from its lifecycle scope. The
 * loop first registers flight-controller key listeners, which keep the name, serial and simulator
 * flag in atomics. It then runs a two-state machine driven by isDjiReady. While connected, it
 * builds VehicleData every second; when readiness is lost, it emits ReconnectEvent and clears the
 * cached data and moniker.
 */
package com.lordera.events

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.events.VehicleData
import lordera.std.events.VehicleDataChangedEvent
import lordera.std.logging.LoggerFactory
import dji.keysdk.FlightControllerKey
import dji.keysdk.callback.KeyListener
import dji.sdk.sdkmanager.DJISDKManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * The polling loop lives inside the scope passed to onCreateScope; onDestroyed only logs.
 */
class VehicleSource(private val coreEvents: MutableSharedFlow<CoreEvent>) : LifecycleSupervisor(lazyLogger) {

    override fun onCreateScope(scope: CoroutineScope) {
        lazyLogger.info("Start ...")

        scope.launch {
            // runDjiVehicleSource launches a child coroutine in this one, so cancelling the scope
            // also stops the loop.
            runDjiVehicleSource(coreEvents)
        }

    }

    override fun onDestroyed() {
        lazyLogger.info("Stop ...")
    }

}

/**
 * Created on first access; lazyLogger and logger.value return the same instance.
 */
private val logger = lazy { LoggerFactory.logger { } }
private val lazyLogger get() = logger.value

/**
 * The loop never exits by itself. Every branch suspends on delay, which keeps it from spinning and
 * lets cancellation take effect.
 */
@Suppress("LocalVariableName")
fun CoroutineScope.runDjiVehicleSource(channel: MutableSharedFlow<CoreEvent>) = launch {
    val aircraftName = AtomicReference<String?>(null)
    val serialCode = AtomicReference<String?>(null)
    val isSimulator = AtomicBoolean(false)
    // Cached after it is first taken from the product model and kept until a disconnect clears it.
    var moniker: String? = null
    // Null means no VehicleConnectedEvent has been sent for the current connection yet.
    var lastData: VehicleData? = null
    var state = DroneConnectionState.DISCONNECTED

    // The listeners only store the latest value; the loop picks it up on its next connected tick.
    val aircraftNameChangeListener = KeyListener { _, newKeyValue -> aircraftName.set(newKeyValue as String) }
    val serialNumberChangeListener = KeyListener { _, newKeyValue -> serialCode.set(newKeyValue as String) }
    val isSimulatorChangeListener = KeyListener { _, newKeyValue -> isSimulator.set(newKeyValue as Boolean) }

    // Runs once, before polling starts; if there is no key manager, it throws and this coroutine
    // fails.
    registerKeyListeners(
        aircraftNameChangeListener, serialNumberChangeListener, isSimulatorChangeListener,
        aircraftName, serialCode, isSimulator
    )

    while (true) {
        // Read once per pass so that all four branch tests see the same value.
        val isDjiReady = isDjiReady
        if (state == DroneConnectionState.CONNECTED && isDjiReady) {
            delay(1.seconds)
            val (newData, newMoniker) =
                handleVehicleInfo(serialCode, moniker, aircraftName, isSimulator, lastData, channel)
            lastData = newData
            moniker = newMoniker
        } else if (state == DroneConnectionState.CONNECTED && !isDjiReady) {
            // Readiness was lost: after a short wait the state flips, and the last data goes out
            // as a ReconnectEvent.
            delay(100.milliseconds)
            state = DroneConnectionState.DISCONNECTED
            val (newData, newMoniker) = handleDisconnect(lastData, channel, moniker)
            lastData = newData
            moniker = newMoniker
        } else if (state == DroneConnectionState.DISCONNECTED && isDjiReady) {
            // This only marks the product connected; data is emitted on the next pass, after its
            // one-second delay.
            delay(100.milliseconds)
            state = DroneConnectionState.CONNECTED
        } else if (state == DroneConnectionState.DISCONNECTED && !isDjiReady) {
            delay(100.milliseconds)
        }
    }
}

/**
 * True only when the SDK is registered and a connected product exposes a key manager, air link and
 * battery. Any exception counts as not ready, and the warnings repeat on every 100 ms poll.
 */
private val isDjiReady: Boolean
    get() {
        return try {
            val instance = DJISDKManager.getInstance()
            if (instance == null) {
                logger.value.warn("Could not get DJISDKManager instance")
                return false
            }
            if (!instance.hasSDKRegistered()) {
                logger.value.warn("SDK not registered")
                return false
            }
            if (instance.product == null) return false
            if (!instance.product.isConnected) return false
            if (instance.keyManager == null) return false
            if (instance.product.airLink == null) return false
            if (instance.product.battery == null) return false
            return true
        } catch (x: Exception) {
            logger.value.error("Unexpected failure while monitoring Dji")
            false
        }
    }

// Returns the new last vehicle data and moniker, both cleared
private suspend fun handleDisconnect(
    lastData: VehicleData?,
    channel: MutableSharedFlow<CoreEvent>,
    moniker: String?,
): Pair<VehicleData?, String?> {
    // If no VehicleData was ever built for this connection (for example, the serial never
    // arrived), nothing is emitted; both results are null either way.
    val disconnectedDrone = lastData
    if (disconnectedDrone == null) {
        lazyLogger.error("Disconnecting unknown vehicle")
        return null to null
    }
    channel.emit(ReconnectEvent(disconnectedDrone))
    lazyLogger.info("Vehicle disconnected: $disconnectedDrone")

    return null to null
}

// Returns the new last vehicle data and moniker
private suspend fun handleVehicleInfo(
    serialCode: AtomicReference<String?>,
    moniker: String?,
    aircraftName: AtomicReference<String?>,
    isSimulator: AtomicBoolean,
    lastData: VehicleData?,
    channel: MutableSharedFlow<CoreEvent>,
): Pair<VehicleData?, String?> {

    // If there's no serial code yet, simply skip
    if (serialCode.get() == null) {
        // Keeps the previous data and moniker unchanged, so no event fires until the serial
        // listener supplies a value.
        logger.value.warn("Drone serial code missing, skipping sending the vehicle data")
        return lastData to moniker
    }

    val product = DJISDKManager.getInstance().product
    // A cached moniker takes priority over the product's current model name.
    val realMoniker = moniker ?: product.model?.displayName

    // Create the container object and check if it has changed
    val vehicleData = VehicleData(aircraftName.get(), serialCode.get()!!, realMoniker, isSimulator.get())
    // Trace: the first tick has null lastData and emits a connected event; an equal next tick
    // emits nothing; a renamed aircraft then emits a changed event. This relies on VehicleData's
    // equals.
    when {
        lastData == null -> {
            channel.emit(VehicleConnectedEvent(vehicleData))
            lazyLogger.info("Vehicle connected: $vehicleData")
        }

        vehicleData == lastData -> return vehicleData to realMoniker

        else -> {
            channel.emit(VehicleDataChangedEvent(vehicleData))
            lazyLogger.info("Vehicle data changed: $vehicleData")
        }
    }

    return vehicleData to realMoniker
}

private fun registerKeyListeners(
    aircraftNameListener: KeyListener,
    serialNumberListener: KeyListener,
    isSimulatorListener: KeyListener,

    aircraftName: AtomicReference<String?>,
    serialCode: AtomicReference<String?>,
    isSimulator: AtomicBoolean,
) {
    // For each key, the listener is added first, and then the current value is read once, so the
    // atomics start filled instead of waiting for a change.
    val keyManager = DJISDKManager.getInstance().keyManager
    if (keyManager == null) throw Exception("Unexpected null KeyManager")
    keyManager.addListener(FlightControllerKey.create(FlightControllerKey.AIRCRAFT_NAME), aircraftNameListener)
    (keyManager.getValue(FlightControllerKey.create(FlightControllerKey.AIRCRAFT_NAME)) as String?)?.let {
        aircraftName.set(it)
    }

    keyManager.addListener(FlightControllerKey.create(FlightControllerKey.SERIAL_NUMBER), serialNumberListener)
    (keyManager.getValue(FlightControllerKey.create(FlightControllerKey.SERIAL_NUMBER)) as String?)?.let {
        serialCode.set(it)
    }

    keyManager.addListener(FlightControllerKey.create(FlightControllerKey.IS_SIMULATOR_ACTIVE), isSimulatorListener)
    (keyManager.getValue(FlightControllerKey.create(FlightControllerKey.IS_SIMULATOR_ACTIVE)) as Boolean?)?.let {
        isSimulator.set(it)
    }
}
