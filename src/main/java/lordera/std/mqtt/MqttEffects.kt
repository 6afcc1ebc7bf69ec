package lordera.std.mqtt

import lordera.std.airhudio.Token
import lordera.std.license.License
import java.io.Closeable

/**

 * Pure effects interface that mqtt needs.

 */

interface MqttEffects {

    /** Obtain a token for this license. */

    suspend fun getToken(license: License): Token?

    /**

     * Starts the underlying mqtt once receiving the token.

     */

    suspend fun startMqtt(token: Token): MqttConnection?

    /** Close this connection. */

    fun closeConnection(connection: Closeable?)

}
