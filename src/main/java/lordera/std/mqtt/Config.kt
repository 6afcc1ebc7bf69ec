/*
 * Connection settings for the token API and the MQTT broker.
 */
package lordera.std.mqtt

data class Config (
    val apiScheme: String = "https",
    val apiHost: String,
    val apiPort: Int,
    val mqttHost: String,
    val mqttPort: Int,

    )
