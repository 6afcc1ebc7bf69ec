/*
 * Publishes telemetry envelopes and log records over MQTT for as long as a valid licence is held.
 * start follows the licence state: each new valid licence gets a token and a connection, and both
 * flows are published on it until the licence changes or close cancels the job. When the licence
 * is lost or replaced, collectLatest cancels the running publish, and its finally block closes the
 * connection. A failed publish is logged, the connection is closed, and no new one opens until the
 * licence value changes.
 */
package lordera.std.mqtt

import lordera.std.license.License
import lordera.std.license.LicenseState
import lordera.std.license.ValidLicense
import lordera.std.logging.LoggerFactory
import com.lordera.messages.DataEnvelope
import com.lordera.messages.log.LogOuterClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Top-level constants shared within this package.
 */
const val telemetryTopicPostfix = "t1"

/**
 * Topic suffix for log records; each publish passes it together with the token's username.
 */
const val logTopicPostfix = "l1"

private val logger by lazy { LoggerFactory.logger { } }

/**
 * While the licence is valid, publishes each envelope under [telemetryTopicPostfix] and each log under [logTopicPostfix] for
 * the account the token names; losing the licence or [close] closes the connection.
 */
class MqttController(
    private val retainedScope: CoroutineScope,
    private val licenses: StateFlow<LicenseState>,
    private val dataFlow: Flow<DataEnvelope>,
    private val logFlow: Flow<LogOuterClass.Log>,
    private val effect: MqttEffects,
) {
    /**
     * Null before start and after close.
     */
    private var job: Job? = null

    /**
     * distinctUntilChanged stops an identical licence from restarting the connection.
     * collectLatest cancels the previous publishWhileLicensed when a new value arrives, so a
     * change to null just closes the old connection.
     */
    fun start() {
        job = retainedScope.launch {
            licenses.map { (it as? ValidLicense)?.license }.distinctUntilChanged().collectLatest { license ->
                if (license != null) publishWhileLicensed(license)
            }
        }
    }

    /**
     * Cancelling the job also cancels any running publishWhileLicensed, whose finally block closes
     * the connection.
     */
    fun close() {
        job?.cancel()
        job = null
    }

    /**
     * If there is no token or no connection it returns quietly. Because of distinctUntilChanged,
     * the same licence is not tried again.
     */
    private suspend fun publishWhileLicensed(license: License) {
        val token = effect.getToken(license) ?: return
        val connection = effect.startMqtt(token) ?: return
        try {
            // Both collections run in one scope, so if one fails the other is cancelled and the
            // error reaches the catch below.
            coroutineScope {
                launch { dataFlow.collect { connection.publish(token.username, telemetryTopicPostfix, it.toByteArray()) } }
                logFlow.collect { connection.publish(token.username, logTopicPostfix, it.toByteArray()) }
            }
        } catch (ex: Exception) {
            // Cancellation is rethrown so that a licence change or close ends the call quietly
            // instead of being logged as a failure.
            if (ex is CancellationException) throw ex
            logger.error("Mqtt publish failed: ${ex.message}")
        } finally {
            // Runs on every exit, whether by cancellation, error or the end of both flows.
            effect.closeConnection(connection)
        }
    }
}
