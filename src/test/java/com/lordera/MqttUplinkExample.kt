/*
 * Wires the uplink controller into a hand-made lifecycle. The envelopes are a finite flow, the
 * licence state comes from the process-wide licence flow, and a subscriber on the local broker
 * records every message under c/. Order matters here: the subscription exists before the uplink
 * runs, and the controller observes the lifecycle before the licence check and login start. The
 * three-second sleep is the only window for delivery before DESTROYED.
 */
package com.lordera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.hivemq.client.mqtt.MqttClient
import java.util.Collections
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import lordera.std.events.VehicleData
import lordera.std.license.licenseStateFlow
import lordera.std.license.requestLicense
import lordera.std.license.startLicenseChecker
import lordera.std.messaging.MessageBuilder
import lordera.std.mqtt.BrokerOutsideSandboxRunner
import lordera.std.mqtt.Config
import lordera.std.mqtt.MqttLifecycleController
import lordera.std.mqtt.startEmbeddedBroker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import servers.LicenseServer
import servers.TokenServer

/**
 * The MQTT uplink as a caller uses it: a broker and the token service on this machine, the app's licence state after
 * a login of -Dmqtt.user and -Dmqtt.key, and envelopes of the vehicle -Dmqtt.serial with the battery levels
 * -Dmqtt.battery. Prints the licence state and what a subscriber on the broker received. Run with:
 * mvn -B test -Dtest=MqttUplinkExample
 */
@RunWith(BrokerOutsideSandboxRunner::class)
class MqttUplinkExample {
    @Test
    fun uplink() {
        val broker = startEmbeddedBroker(1883) // the uplink speaks TLS to any other port
        // Port 0 lets the system pick a free port, and the controller reads it back from
        // tokens.address.port.
        val tokens = TokenServer.start(0)
        val licenses = LicenseServer.start(18701)
        // The callback runs on the MQTT client's threads while the test thread reads the list,
        // which is why the list is synchronized.
        val received = Collections.synchronizedList(mutableListOf<String>())
        val subscriber = MqttClient.builder().useMqttVersion5().serverHost("127.0.0.1").serverPort(1883).buildAsync()
        subscriber.connect().join()
        subscriber.subscribeWith().topicFilter("c/#")
            .callback { received += "${it.topic} (${it.payloadAsBytes.size} bytes)" }.send().join()

        val vehicle = VehicleData(null, System.getProperty("mqtt.serial", "SN-0001"), null, false)
        // The default "0.9,0.8,0.7" yields three envelopes for the same vehicle id, with battery
        // levels 0.9, 0.8 and 0.7. A value that is not a number fails in toFloat.
        val envelopes = System.getProperty("mqtt.battery", "0.9,0.8,0.7").split(",")
            .map { level -> MessageBuilder.buildEnvelope(vehicle.id) { batteryLevel = level.toFloat() } }
        val uplink = MqttLifecycleController(Config("http", "127.0.0.1", tokens.address.port, "127.0.0.1", 1883),
            licenseStateFlow(), envelopes.asFlow(), emptyFlow())
        lateinit var lifecycle: LifecycleRegistry
        // lateinit lets the owner lambda return the registry it is passed to, even though that
        // registry is not yet assigned when the lambda is written.
        lifecycle = LifecycleRegistry(LifecycleOwner { lifecycle }).apply { addObserver(uplink) }
        lifecycle.currentState = Lifecycle.State.CREATED
        startLicenseChecker(RuntimeEnvironment.getApplication()) {}
        requestLicense(System.getProperty("mqtt.user", "pilot"), System.getProperty("mqtt.key", "K-1"))
        Thread.sleep(3000)
        lifecycle.currentState = Lifecycle.State.DESTROYED

        println("Licence state: ${licenseStateFlow().value::class.simpleName}")
        println("Subscriber on c/# received ${received.size} message(s)${received.joinToString("") { "\n  $it" }}")
        subscriber.disconnect().join()
        // The delay of 0 stops the HTTP servers without waiting for open exchanges.
        listOf(licenses, tokens).forEach { it.stop(0) }
        broker.stop().join()
    }
}
