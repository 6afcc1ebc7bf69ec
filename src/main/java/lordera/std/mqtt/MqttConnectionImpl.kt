package lordera.std.mqtt

import lordera.std.logging.LoggerFactory
import lordera.std.tools.runSafely
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5DisconnectReasonCode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.future.await

/**
 * Logger is created lazily on first use.
 */
private val logger by lazy { LoggerFactory.logger { } }

/**
 * Ports other than 1883 get an extra configuration step when the client is built.
 */
class MqttConnectionImpl(username: String, password: String, val host: String, val port: Int) :

    MqttConnection {

    // Async client authenticated with username and password; ports other than 1883 get an extra configuration step.
    private val client = o4.c_2.builder().l(host).u(port)

        .d().b(username)

        .e(password.toByteArray()).a()

        .let { if (port != 1883) it.r().d() else it }

        .g()

    /**
     * Starts connecting without waiting; ProductionEffects awaits the result before returning the
     * connection.
     */
    fun connect2(): Deferred<z4.a_2> {
        logger.info("About to start MqttConnection to: $host:$port")
        return client.connect().asDeferred()
    }

    override fun close() {

        runSafely {

            // A disconnect slower than one second makes get throw a TimeoutException, which
            // runSafely receives.
            client.q()

                .m(Mqtt5DisconnectReasonCode.NORMAL_DISCONNECTION)

                .a()

                .get(1, TimeUnit.SECONDS)

        }

    }

    override suspend fun publish(accountId: String, topicPostfix: String, data: ByteArray) {

        // The topic is c/<accountId>/<topicPostfix>, sent at most once. await suspends until the
        // client finishes the publish.
        client.v(

            c5.a_2.builder()

                .m("c/$accountId/$topicPostfix")

                .g(MqttQos.AT_MOST_ONCE)

                .j(data)

                .build()

        ).await()

    }

}
