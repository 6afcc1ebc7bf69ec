/*
 * Registers the app with the DJI SDK, then connects to the product, reporting each step through
 * the log function and calling onReady each time a non-null product connects. A successful
 * registration arms a 10-second timer before asking for the connection. If no product has cleared
 * retryPending by then, the timer destroys the SDK manager, takes a new instance and registers
 * again. The registering and retryPending flags are shared between SDK callbacks and timer
 * coroutines, so both are atomic.
 */
package com.lordera.app

import android.content.Context
import android.util.Log
import dji.common.error.DJIError
import dji.common.error.DJISDKError
import dji.sdk.base.BaseComponent
import dji.sdk.base.BaseProduct
import dji.sdk.sdkmanager.DJISDKInitEvent
import dji.sdk.sdkmanager.DJISDKManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DJIInitialize(
    private val context: Context,
    log: (text: String) -> Unit,
    private val onReady: () -> Unit
) {
    /**
     * A var because a retry swaps in a fresh instance; the same sdkCallback object is passed to
     * each.
     */
    private var sdkManager = DJISDKManager.getInstance()
    private val logFunction = log
    private val registering = AtomicBoolean(false)
    var retryPending = AtomicBoolean(false)

    fun beginRegistration() {
        registerWithSdk()
    }

    // Re-registers with a fresh SDK instance when no product connects within 10 seconds
    private fun scheduleConnectionRetry() {
        retryPending.set(true)
        // Each call launches its own timer, and every timer still fires and checks the same
        // retryPending flag.
        CoroutineScope(Dispatchers.Default).launch {
            delay(10.seconds)
            if (retryPending.get()) {

                Log.i(DJI_INITIALIZE_NAME, "Retrying the product connection")
                logFunction("Product connect timed out after 10 seconds")
                logFunction("Retrying ...")
                // Cleared so that registerWithSdk's compareAndSet succeeds on the new instance.
                registering.set(false)
                sdkManager.destroy()
                sdkManager = DJISDKManager.getInstance()
                registerWithSdk()
            }
        }
    }

    private fun registerWithSdk() {
        // Allows only one registration in flight. The answer clears the flag, so a failed
        // registration can be asked for again.
        if (registering.compareAndSet(false, true)) {
            logFunction("Registering product")
            sdkManager.registerApp(context, sdkCallback)
        }
    }

    private val sdkCallback = object : DJISDKManager.SDKManagerCallback {

        // Starts at -1 so that the first report is always logged, even at 0 percent.
        private var lastPercent = -1

        override fun onRegister(djiError: DJIError?) {
            // A null error skips both branches, so registering stays set and later registerWithSdk
            // calls do nothing.
            djiError?.run {
                if (this == DJISDKError.REGISTRATION_SUCCESS) {
                    registering.set(false)
                    logFunction("Registration succeeded")
                    logFunction("Connecting to product")
                    // Armed first: the SDK may tell of the product before startConnectionToProduct returns.
                    scheduleConnectionRetry()
                    sdkManager.startConnectionToProduct()
                } else {
                    registering.set(false)
                    logFunction("Registration failed: ${this.description}")
                }
            }
        }

        override fun onProductDisconnect() {
            logFunction("Disconnected from product")
        }

        override fun onProductConnect(product: BaseProduct?) {
            // A null product leaves retryPending set, so the pending timer still retries.
            if (product == null) {
                logFunction("Empty product!")
            } else {
                logFunction("Connected to product")
                retryPending.set(false)
                onReady()
            }
        }

        override fun onProductChanged(product: BaseProduct?) {
            if (product == null) return
            logFunction("Product changed ${product.model?.displayName}")
        }

        override fun onComponentChange(
            key: BaseProduct.ComponentKey?,
            oldComponent: BaseComponent?,
            newComponent: BaseComponent?
        ) {
            logFunction("$key changed")
        }

        override fun onInitProcess(djisdkInitEvent: DJISDKInitEvent?, i: Int) {
            logFunction("${djisdkInitEvent?.initializationState}")
        }

        override fun onDatabaseDownloadProgress(current: Long, total: Long) {
            // Long integer division truncates, so 37 of 200 gives 3700 / 200 = 18.
            val progress = (100 * current / total).toInt()
            // Logs only when the whole percent changes, not on every SDK report.
            if (lastPercent == progress) return
            lastPercent = progress
            logFunction("Fly safe database download progress: $progress")
        }
    }
}
