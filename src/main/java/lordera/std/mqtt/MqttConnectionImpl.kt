/*
 * Wraps a HiveMQ MQTT 5 async client that is built once per instance from credentials and a broker
 * address. Callers await connect before publishing, as ProductionEffects does. close sends a
 * normal disconnect and waits at most one second for it. Publishes go out at QoS 0, with no
 * delivery guarantee.
 */
package lordera.std.mqtt

import lordera.std.logging.LoggerFactory
import lordera.std.tools.runSafely
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5DisconnectReasonCode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.future.await

private val logger by lazy { LoggerFactory.logger { } }

class MqttConnectionImpl(username: String, password: String, val host: String, val port: Int) :

    MqttConnection {

    // Async client authenticated with username and password; ports other than 1883 get an extra configuration step.
    private val client = Mqtt5Client.builder().serverHost(host).serverPort(port)

        .simpleAuth().username(username)

        .password(password.toByteArray()).applySimpleAuth()

        .let { if (port != 1883) it.sslConfig().applySslConfig() else it }

        .buildAsync()

    /**
     * Returns the pending CONNACK as a Deferred; the connection is not established until it
     * completes.
     */
    fun connect(): Deferred<Mqtt5ConnAck> {
        logger.info("About to start MqttConnection to: $host:$port")
        return client.connect().asDeferred()
    }

    override fun close() {

        runSafely {

            // Blocks the calling thread for up to one second while the disconnect is sent; a
            // timeout or error is raised inside runSafely.
            client.disconnectWith()

                .reasonCode(Mqtt5DisconnectReasonCode.NORMAL_DISCONNECTION)

                .send()

                .get(1, TimeUnit.SECONDS)

        }

    }

    override suspend fun publish(accountId: String, topicPostfix: String, data: ByteArray) {

        // Topic is c/<accountId>/<topicPostfix>; for example, account a1 and postfix log give
        // c/a1/log. await suspends until the client completes the publish.
        client.publish(

            Mqtt5Publish.builder()

                .topic("c/$accountId/$topicPostfix")

                .qos(MqttQos.AT_MOST_ONCE)

                .payload(data)

                .build()

        ).await()

    }

}
