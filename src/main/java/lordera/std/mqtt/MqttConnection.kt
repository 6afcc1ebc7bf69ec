/*
 * Closeable handle that publishes byte payloads under an account-scoped topic suffix.
 */
package lordera.std.mqtt

import java.io.Closeable

interface MqttConnection: Closeable {
    suspend fun publish(accountId: String, topicPostfix:String, data: ByteArray)
}
