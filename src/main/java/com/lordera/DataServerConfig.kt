/*
 * Holds the API key, listen host and four port numbers for the data server. validate treats a port
 * of 0 as missing and throws, checking the ports in declaration order; it returns the same
 * instance so it can be chained after construction.
 */
package com.lordera

data class DataServerConfig(
    val lordeRaApiKey: String,
    val listenHost: String,
    val peerDiscoveryPort: Int,
    val telemetryServicePort: Int,
    val rtpSignalerPort: Int,
    val rtpVideoOutputPort: Int,
)
{
    /**
     * The key and host are not checked, so an empty host passes.
     */
    fun validate() : DataServerConfig {
        if (peerDiscoveryPort == 0) {
            throw Exception("Peer discovery port configuration missing!")
        }

        if (telemetryServicePort == 0) {
            throw Exception("Telemetry service port configuration missing!")
        }

        if (rtpSignalerPort == 0) {
            throw Exception("RTP signaler port configuration missing!")
        }

        if (rtpVideoOutputPort == 0) {
            throw Exception("RTP video output port configuration missing!")
        }

        return this
    }
}
