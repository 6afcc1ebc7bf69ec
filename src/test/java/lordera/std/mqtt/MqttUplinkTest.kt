package lordera.std.mqtt

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.hivemq.embedded.EmbeddedExtension
import com.hivemq.embedded.EmbeddedHiveMQ
import com.hivemq.extension.sdk.api.ExtensionMain
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener
import com.hivemq.extension.sdk.api.events.client.parameters.AuthenticationSuccessfulInput
import com.hivemq.extension.sdk.api.events.client.parameters.ConnectionStartInput
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput
import com.hivemq.extension.sdk.api.interceptor.publish.PublishInboundInterceptor
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput
import com.hivemq.extension.sdk.api.services.Services
import com.lordera.messages.DataEnvelope
import com.lordera.messages.log.LogOuterClass
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import lordera.std.license.InvalidLicense
import lordera.std.license.InvalidLicenseReason
import lordera.std.license.License
import lordera.std.license.LicenseDetails
import lordera.std.license.LicenseState
import lordera.std.license.LicenseUnknown
import lordera.std.license.ValidLicense
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import servers.TokenServer

/** The uplink as its caller starts it: a lifecycle, licence states, envelopes and logs; a broker on this machine. */
/**
 * Robolectric, with the broker, the MQTT client, logging and JAXB loaded as on a plain JVM: the broker looks up its own
 * jar, and JAXB (which reads its configuration) looks up its factory through the sandbox's loader.
 */
class BrokerOutsideSandboxRunner(test: Class<*>) : RobolectricTestRunner(test) {
    /**
     * The builder starts from Robolectric's default configuration, so its own exclusions stay and
     * these package prefixes are added to them.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.hivemq.")
            .doNotAcquirePackage("org.slf4j.").doNotAcquirePackage("ch.qos.logback.")
            .doNotAcquirePackage("jakarta.xml.bind.").doNotAcquirePackage("org.glassfish.jaxb.").build()
}

/** A HiveMQ broker on 127.0.0.1:[port], kept in memory, running [extension] if one is given. */
fun startEmbeddedBroker(port: Int, extension: ExtensionMain? = null): EmbeddedHiveMQ {
    val conf = Files.createTempDirectory("hivemq-conf")
    // The listener binds only to loopback on the given port. In-memory persistence keeps each
    // broker start free of sessions stored on disk.
    Files.writeString(conf.resolve("config.xml"), """
        <hivemq>
          <listeners><tcp-listener><port>$port</port><bind-address>127.0.0.1</bind-address></tcp-listener></listeners>
          <persistence><mode>in-memory</mode></persistence>
          <anonymous-usage-statistics><enabled>false</enabled></anonymous-usage-statistics>
        </hivemq>""".trimIndent())
    var builder = EmbeddedHiveMQ.builder()
        .withConfigurationFolder(conf)
        .withDataFolder(Files.createTempDirectory("hivemq-data"))
        .withExtensionsFolder(Files.createTempDirectory("hivemq-extensions"))
        .withoutLoggingBootstrap()
    // The extension is optional, which is why builder is reassigned rather than chained.
    if (extension != null) builder = builder.withEmbeddedExtension(EmbeddedExtension.builder().withId("watcher")
        .withName("watcher").withVersion("1").withPriority(0).withStartPriority(0).withExtensionMain(extension).build())
    // join blocks until startup has finished, so a caller can connect as soon as this returns.
    return builder.build().also { it.start().join() }
}

@RunWith(BrokerOutsideSandboxRunner::class)
class MqttUplinkTest {
    /**
     * The broker lives for the whole class, so the state its extension writes is kept here and
     * shared across test methods.
     */
    companion object {
        /**
         * Synchronized because the broker's threads append topics while the test thread reads and
         * clears the list.
         */
        private val topics: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private val connected = AtomicInteger()
        private lateinit var broker: EmbeddedHiveMQ

        @BeforeClass @JvmStatic
        fun startBroker() {
            val watcher = object : ExtensionMain {
                override fun extensionStart(input: ExtensionStartInput, output: ExtensionStartOutput) {
                    // The initializer runs for each client that connects. Its interceptor sees
                    // only client-to-broker publishes, which here means what the uplink sends.
                    Services.initializerRegistry().setClientInitializer { _, context ->
                        context.addPublishInboundInterceptor(PublishInboundInterceptor { publish, _ ->
                            topics += publish.publishPacket.topic
                        })
                    }
                    // The listener provider is called per client; a client counts as connected
                    // only once authentication succeeds, and every disconnect lowers the count
                    // again.
                    Services.eventRegistry().setClientLifecycleEventListener {
                        object : ClientLifecycleEventListener {
                            override fun onMqttConnectionStart(input: ConnectionStartInput) {}
                            override fun onAuthenticationSuccessful(input: AuthenticationSuccessfulInput) {
                                connected.incrementAndGet()
                            }
                            override fun onDisconnect(input: DisconnectEventInput) {
                                connected.decrementAndGet()
                            }
                        }
                    }
                }

                override fun extensionStop(input: ExtensionStopInput, output: ExtensionStopOutput) {}
            }
            // The fixed port 1883 has to match the broker port given to Config in startUplink.
            broker = startEmbeddedBroker(1883, watcher)
        }

        @AfterClass @JvmStatic
        fun stopBroker() {
            broker.stop().join()
            broker.close()
        }
    }

    private val licenses = MutableStateFlow<LicenseState>(LicenseUnknown)
    /**
     * The extra buffer lets tryEmit succeed without suspending while a collector is slow; with no
     * collector at all, tryEmit drops the value.
     */
    private val envelopes = MutableSharedFlow<DataEnvelope>(extraBufferCapacity = 64)
    private val logs = MutableSharedFlow<LogOuterClass.Log>(extraBufferCapacity = 64)
    private val owner = LifecycleOwner { lifecycle }
    private val lifecycle: LifecycleRegistry = LifecycleRegistry(owner)

    /**
     * Valid for 86,400,000 ms, that is one day from now. The signature defaults to sig- followed
     * by the key.
     */
    private fun license(key: String, signature: String = "sig-$key") =
        License("pilot", Date(System.currentTimeMillis() + 86_400_000), key, LicenseDetails(key, signature))

    private fun startUplink(tokenPort: Int) {
        lifecycle.addObserver(MqttLifecycleController(
            Config("http", "127.0.0.1", tokenPort, "127.0.0.1", 1883), licenses, envelopes, logs))
        // The observer is added while the registry is still INITIALIZED, so moving to CREATED
        // dispatches ON_CREATE to the controller.
        lifecycle.currentState = Lifecycle.State.CREATED
    }

    /** Emits an envelope and a log until both arrive under [account]. */
    private fun awaitPublished(account: String) {
        val deadline = System.currentTimeMillis() + 20_000
        // The tests expect an account's envelopes under c/account/t1 and its logs under
        // c/account/l1.
        while (!topics.containsAll(listOf("c/$account/t1", "c/$account/l1"))) {
            assertTrue("nothing published for $account: $topics", System.currentTimeMillis() < deadline)
            // Emits again on every pass, because anything emitted before the controller collects
            // or connects is lost.
            envelopes.tryEmit(DataEnvelope.getDefaultInstance())
            logs.tryEmit(LogOuterClass.Log.getDefaultInstance())
            Thread.sleep(100)
        }
    }

    /** Emits for a while and asserts that the broker sees no client and no publish. */
    private fun assertSilent() {
        val deadline = System.currentTimeMillis() + 10_000
        // First waits up to 10 s for the broker to see every client gone.
        while (connected.get() != 0) {
            assertTrue("connection still open", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        // Cleared only after the disconnect, so publishes made before the connection closed are
        // not counted.
        topics.clear()
        repeat(10) {
            envelopes.tryEmit(DataEnvelope.getDefaultInstance())
            logs.tryEmit(LogOuterClass.Log.getDefaultInstance())
            Thread.sleep(50)
        }
        assertEquals(listOf<String>(), topics.toList())
        // Also checks that the emissions did not make the controller reconnect.
        assertEquals(0, connected.get())
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * topics lives in the companion object, so each test has to start from an empty list.
     */
    @Before
    fun clear() = topics.clear()

    @Test
    fun whileLicensedEnvelopesAndLogsArePublishedUntilTheLicenceIsLostOrTheUplinkCloses() {
        val port = freePort()
        val tokens = TokenServer.start(port)
        try {
            startUplink(port)
            licenses.value = ValidLicense(license("K-1"))
            awaitPublished(TokenServer.accountOf("K-1"))
            // Exactly one client is expected, so a licensed uplink keeps a single connection.
            assertEquals(1, connected.get())

            // Invalid licence: the controller must close its connection and stop publishing even
            // though envelopes keep coming.
            licenses.value = InvalidLicense(license("K-1"), InvalidLicenseReason.Expired)
            assertSilent()

            licenses.value = ValidLicense(license("K-2"))
            // A new valid licence after an invalid one must reconnect and publish under the new
            // licence's account.
            awaitPublished(TokenServer.accountOf("K-2"))
            // DESTROYED must end publishing even while the licence is still valid.
            lifecycle.currentState = Lifecycle.State.DESTROYED
            assertSilent()
        } finally {
            tokens.stop(0)
        }
    }

    @Test
    fun aRefusedOrUnreachableTokenServicePublishesNothingAndTheControllerGoesOn() {
        val port = freePort()
        // Nothing listens on this port yet, so the token request for K-3 cannot connect.
        startUplink(port)
        licenses.value = ValidLicense(license("K-3"))
        assertSilent()

        val tokens = TokenServer.start(port)
        try {
            licenses.value = ValidLicense(license("K-4", signature = ""))
            // The test name and assertion treat K-4's token request as refused; nothing may be
            // published for it.
            assertSilent()

            // After both failures, the same controller must still pick up a good licence and
            // publish.
            licenses.value = ValidLicense(license("K-5"))
            awaitPublished(TokenServer.accountOf("K-5"))
        } finally {
            // In finally, so the controller is shut down before the next test even when an
            // assertion fails.
            lifecycle.currentState = Lifecycle.State.DESTROYED
            tokens.stop(0)
        }
    }
}
