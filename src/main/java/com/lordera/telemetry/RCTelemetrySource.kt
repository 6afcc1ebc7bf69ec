/*
 * Publishes telemetry for this device as envelopes on a shared flow: its battery level every ten
 * seconds and its GPS position whenever an update arrives. When the supervisor creates a scope,
 * GPS updates are registered first and feed a bounded channel. runLoops then starts three child
 * coroutines on the IO dispatcher. One watches core events and keeps the connected vehicle in an
 * atomic reference. The other two read that reference so each envelope names the vehicle it is
 * part of.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import lordera.std.tools.getMachineUuid
import lordera.std.tools.logAndRethrow
import android.content.Context
import com.lordera.messages.DataEnvelope
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import lordera.proto.motion.Altitude
import lordera.proto.motion.Location
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.events.VehicleData
import lordera.std.logging.LoggerFactory
import lordera.std.messaging.MessageBuilder
import lordera.std.tools.toProtoId
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import mu.KLogger

class RCTelemetrySource(private val context: Context,
    private val coreEvents: SharedFlow<CoreEvent>,
    private val telemetryChannel: MutableSharedFlow<DataEnvelope>) :
    LifecycleSupervisor(logger)
{
    /**
     * Read once at construction and, converted to a proto id, used as the id of every envelope
     * from this source.
     */
    private val uuid: UUID = context.getMachineUuid()
    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Starting ...")
        // Capacity 256 with DROP_OLDEST means sends never wait; if the reader falls behind, the
        // stalest positions are discarded so the newest fixes survive.
        val locations = Channel<GeodeticPosition>(256, BufferOverflow.DROP_OLDEST)
        logAndRethrow(logger) { startGpsUpdates(context, locations) }
        // Launched after registration, so fixes that arrive earlier wait in the channel buffer;
        // the loops end when this scope is cancelled.
        scope.launch { runLoops(context, uuid, coreEvents, locations, telemetryChannel) }
    }
    override fun onDestroyed() { logger.info("Stopping ...") }
}

/**
 * Shared by the class and the top-level functions below, and created on first use.
 */
private val logger: KLogger by lazy {
    LoggerFactory.logger {}
}

private fun startGpsUpdates(
  context: Context,
  channel: SendChannel<GeodeticPosition>
) {
  val listener = object : LocationListener {
    override fun onLocationChanged(location: android.location.Location) {
      // The result is ignored, so a fix sent to a closed channel is silently lost.
      channel.trySendBlocking(
        GeodeticPosition(
          latitude = location.latitude,
          longitude = location.longitude,
          altitudeWgs84 = location.altitude
        )
      )
    }

    // The status and provider callbacks are empty; only location changes are forwarded.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(
      provider: String,
      status: Int,
      extras: Bundle
    ) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
  }

  // A missing service only logs a warning; the safe calls below then skip provider listing and
  // registration.
  val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
  if (locationManager == null) {
    logger.warn("LocationManager not available")
  }
  locationManager?.getProviders(true)?.forEach { provider ->
    logger.info("Provider: $provider")
  }

  try {
    logger.info("Send remote controller gps status every 5s")
    // 5000 ms minimum interval and 0.0 m minimum distance, so updates are limited by time only.
    locationManager?.requestLocationUpdates(
      LocationManager.GPS_PROVIDER,
      5000L,
      0.0f,
      listener,
      null
    )
  } catch (e: SecurityException) {
    // Without permission the source keeps running and only battery envelopes are sent.
    logger.error("Missing permission to get GPS: ${e.message}")
  }
}

/**
 * All three loops are children of the returned IO job and run until it is cancelled.
 */
private fun CoroutineScope.runLoops(
  context: Context, // or Activity
  rcUuid: UUID,
  coreEvents: Flow<CoreEvent>,
  locations: ReceiveChannel<GeodeticPosition>,
  telemetryChannel: MutableSharedFlow<DataEnvelope>
): Job = launch(Dispatchers.IO) {
  // Remembers the connected vehicle so telemetry can be linked to it.
  val currentVehicle = AtomicReference<VehicleData?>(null)
  val rcId = rcUuid.toProtoId()
  launch {
    coreEvents
      .collect(object : FlowCollector<CoreEvent> {
        override suspend fun emit(value: CoreEvent) {
          // A connect replaces any earlier vehicle; a reconnect clears it, so envelopes carry no
          // parent until the next connect.
          when (value) {
            is VehicleConnectedEvent -> {
              currentVehicle.set(value.vehicle)
            }
            is ReconnectEvent -> {
              currentVehicle.set(null)
            }
            else -> Unit
          }
        }
      })
  }

  launch {
    val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    while (true) {
      val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
      val msg = MessageBuilder.buildEnvelope(
        id = rcId,
      ) {
        setPlatform(lordera.proto.enums.Platform.DJI_M2)
        // The property is a percentage, so 87 becomes 0.87f.
        setBatteryLevel(level / 100.0f)
        // Read on every tick, so a vehicle that connects between ticks shows up on the next
        // envelope.
        currentVehicle.get()?.let { setPartOf(it.id) }
      }
      telemetryChannel.emit(msg)
      // The first envelope goes out at once, then one every 10 s; a suspending emit delays the
      // next tick.
      delay(10.seconds)
    }
  }

  launch {
    // Runs until the channel closes or the coroutine is cancelled, turning each fix into one
    // envelope.
    for (location in locations) {
      val msg = MessageBuilder.buildEnvelope(
        id = rcId,
      ) {
        setPlatform(lordera.proto.enums.Platform.DJI_M2)
        setLocation(
          Location.newBuilder()
          .apply {
            latitude = location.latitude
            longitude = location.longitude
          }.build()
        )
        setAltitude(
          Altitude.newBuilder()
          .apply {
            // The altitude is narrowed from Double to Float, which keeps only about seven
            // significant digits.
            wgs84 = location.altitudeWgs84.toFloat()
          }.build()
        )
        currentVehicle.get()?.let { setPartOf(it.id) }
      }
      telemetryChannel.emit(msg)
    }
  }

}
