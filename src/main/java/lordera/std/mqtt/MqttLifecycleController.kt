/*
 * Ties an MqttController to a supervised coroutine scope. onCreateScope builds one with production
 * effects and starts it in that scope, and onDestroyed closes it. The config and the license, data
 * and log flows are passed through unchanged.
 */
package lordera.std.mqtt

import lordera.std.license.LicenseState
import lordera.std.logging.LoggerFactory
import lordera.std.tools.LifecycleSupervisor
import com.lordera.messages.DataEnvelope
import com.lordera.messages.log.LogOuterClass
import kotlinx.coroutines.CoroutineScope

private val logger by lazy { LoggerFactory.logger { } }

/**
 * Starts an [MqttController] when the supervised scope is created and closes
 * it when destroyed.
 */
class MqttLifecycleController(
    val config: Config,
    val licenseState: kotlinx.coroutines.flow.StateFlow<LicenseState>,
    val dataFlow: kotlinx.coroutines.flow.Flow<DataEnvelope>,
    val logFlow: kotlinx.coroutines.flow.Flow<LogOuterClass.Log>,
) : LifecycleSupervisor(logger) {
    /**
     * Assigned before start runs, so if start throws, the instance is still closed in onDestroyed;
     * it stays null only if construction fails.
     */
    private var controller: MqttController? = null

    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Starting ...")

        try {
            MqttController(
                retainedScope = scope,
                licenses = licenseState,
                dataFlow = dataFlow,
                logFlow = logFlow,
                effect = ProductionEffects(config),
            ).also { controller = it }.start()
        } catch (ex: Exception) {
            // Only the message is logged and the exception is not rethrown, so the scope carries
            // on after a failed start.
            logger.error("Unexpected exception: ${ex.message}")
        }
    }

    override fun onDestroyed() {
        logger.info("Stopping ...")
        controller?.close()
    }
}
