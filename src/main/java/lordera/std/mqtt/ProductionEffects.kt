/*
 * Implements the mqtt effects against real services. A license's key and signature obtain a token
 * from the configured API endpoint, and the token's username and password open a broker
 * connection. Each effect catches exceptions and logs them, then returns null or nothing instead
 * of throwing.
 */
package lordera.std.mqtt

import lordera.std.airhudio.Token
import lordera.std.airhudio.requestToken
import lordera.std.license.License
import lordera.std.logging.LoggerFactory
import java.io.Closeable

private val logger by lazy { LoggerFactory.logger { } }

/**

 * [MqttEffects] backed by the token API and a real [MqttConnectionImpl].

 */

class ProductionEffects(val config: Config) : MqttEffects {


    override fun closeConnection(connection: Closeable?) {

        try {

            // A null connection makes this a no-op.
            connection?.close()

        } catch (ex: Exception) {

            logger.error("Failed to stop mqtt: ${ex.message}")

        }

    }

    override suspend fun getToken(license: License): Token? =

        try {

            requestToken(

                config.apiScheme,

                config.apiHost,

                config.apiPort,

                license.details.key,

                license.details.signature,

            )

        } catch (ex: Exception) {

            logger.error(

                "Failed to get token with license: ${ex.message}"

            )

            // Null tells the caller that no token is available, instead of propagating the error.
            null

        }

    /**

     * The effect is starting the underlying mqtt

     */

    override suspend fun startMqtt(token: Token): MqttConnection? =

        try {

            MqttConnectionImpl(

                token.username,

                token.password,

                config.mqttHost,

                config.mqttPort

            ).also {

                // Awaits the CONNACK, so the returned connection is already connected; a refused
                // or failed connect lands in the catch below.
                it.connect().await()

                logger.info("Mqtt connected to ${config.mqttHost}:${config.mqttPort}")

            }

        } catch (ex: Exception) {

            logger.error("Mqtt Failed to start mqtt: ${ex.message}")

            // Null means the broker could not be reached or refused the token's credentials.
            null

        }

}
