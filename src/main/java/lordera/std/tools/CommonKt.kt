/*
 * Shared top-level helpers for the Android side: they read manifest metadata and package info,
 * build storage paths, keep a per-install machine UUID in shared preferences, convert UUIDs and
 * Instants to protobuf messages, and wrap Netty Base64 codecs. Module state is a lazily built
 * logger and one OkHttpClient, both handed out through getters. Metadata lookups go through
 * getApplicationInfo and getPackageInfo, which log failures and return null. getExternalAppDir and
 * getApplicationLabel turn that null or a missing key into an exception. Cleanup and wrapper
 * helpers log failures through the common logger and keep going.
 */
@file:JvmName("CommonKt")

package lordera.std.tools

import lordera.proto.id.Id
import lordera.std.logging.LoggerFactory
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.edit
import com.lordera.tools.HashUtils
import com.google.protobuf.Timestamp
import io.netty.buffer.Unpooled
import io.netty.handler.codec.base64.Base64
import io.netty.handler.codec.base64.Base64Dialect
import java.io.Closeable
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mu.KLogger
import okhttp3.OkHttpClient

/**
 * Built on first use; getLogger and getCommonLogger both return this same instance.
 */
private val logger: Lazy<KLogger> = lazy {
    LoggerFactory.createLogger { }
}

/**
 * One client is shared by every getHttpClient caller.
 */
private val httpClient: OkHttpClient = OkHttpClient()


const val preferencesName: String = "com.lordera.DataServer.PREFERENCES"

const val commonPreferencesName: String = "com.lordera.common"
const val machineUuidKey: String = "com.lordera.common.machineUuid"


/**
 * Bytes come out big-endian, high half first, so 00000000-0000-0001-0000-000000000002 gives byte 7
 * = 1 and byte 15 = 2.
 */
fun toBytes(uuid: UUID): ByteArray {
    return ByteBuffer.allocate(16).apply {
        putLong(uuid.mostSignificantBits)
        putLong(uuid.leastSignificantBits)
    }.array()
}


fun getLogger(): KLogger = getCommonLogger()


/**
 * From API 30 it uses the app-specific external files directory, and below that the shared
 * external storage root; the folder name is appended to either.
 */
fun Context.getExternalAppDir(): String {
    val dir = if (Build.VERSION.SDK_INT >= 30) {
        getExternalFilesDir(null)
    } else {
        Environment.getExternalStorageDirectory()
    }
    // The elvis covers both a missing metadata key and a failed lookup that returned null.
    val folderName = getApplicationInfo(this)?.metaData?.getString("applicationExtFolderName", null)
        ?: throw Exception("Please set required application metadata 'applicationExtFolderName'")

    return "$dir/$folderName"
}


fun Context.getApplicationLabel(): String =
    getApplicationInfo(this)?.metaData?.getString("applicationLabel")
        ?: throw Exception("Please set required application metadata 'applicationLabel'")


/**
 * Format a returned description of a version string as exemplified: "v1.3.2.1"
 */
fun Context.getVersionString(): String = "v${getPackageInfo(this)?.versionName ?: "UNKNOWN_VERSION"}"


/**
 * Launches a coroutine that cancels each of the given jobs, logging any failure.
 */
fun CoroutineScope.cancelAll(jobs: Collection<Job>): Job = launch {
    // A failing cancel is logged and the remaining jobs are still cancelled.
    jobs.forEach { job ->
        try {
            job.cancel()
        } catch (e: Exception) {
            getLogger().error("Cancel failed: ${e.message}")
        }
    }
}


/**
 * Closes a List of `Closeable`s in the list's reversed order, logging any failure.
 */
fun closeAll(closableList: List<Closeable>) {
    // One failing close does not stop the earlier entries from being closed.
    closableList.asReversed().forEach { closable ->
        try {
            closable.close()
        } catch (e: Exception) {
            getCommonLogger().error("Close failed: ${e.message}")
        }
    }
}


/**
 * The text is turned into UTF-8 bytes first; the dialect selects the alphabet, for example
 * standard versus URL-safe.
 */
fun base64Decode(value: String, dialect: Base64Dialect): ByteArray {
    val buf = Base64.decode(Unpooled.wrappedBuffer(value.toByteArray()), dialect)
    return buf.toByteArray()
}


/**
 * The string is encoded as UTF-8 before the bytes are Base64-encoded with Netty's default dialect.
 */
fun encodeBase64(value: String): ByteArray {
    val bytes = value.toByteArray()
    return encodeBase64Bytes(bytes)
}

fun encodeBase64Bytes(value: ByteArray): ByteArray {
    val buf = Base64.encode(Unpooled.wrappedBuffer(value))
    return buf.toByteArray()
}


fun getHttpClient(): OkHttpClient = httpClient


/**
 * Walks interfaces in enumeration order and returns the first non-loopback IPv4 address, or null
 * when none exists or enumeration throws.
 */
fun getLocalIpAddress(): String? {
    try {
        val en = NetworkInterface.getNetworkInterfaces()

        while (en.hasMoreElements()) {
            val intf = en.nextElement()
            val enumIpAddr = intf.inetAddresses

            while (enumIpAddr.hasMoreElements()) {
                val inetAddress = enumIpAddr.nextElement()
                // IPv6 addresses are skipped, so a device that has only IPv6 and loopback yields
                // null.
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    return inetAddress.hostAddress
                }
            }
        }
    } catch (e: SocketException) {
        getCommonLogger().error("Failed to obtain local ip", e)
    }

    return null
}

fun getCommonLogger(): KLogger = logger.value

/**
 * Generate a unique ID, using either the local IP address or (on failure) a random UUID. A unique ID can be
 * reproduced through calls to this method if the same IP address is available, optionally using a provided prefix.
 */
@Throws(NoSuchAlgorithmException::class)
fun generateId(prefix: String = ""): Long {
    val idSource = getLocalIpAddress() ?: UUID.randomUUID().toString()

    return HashUtils.hashToLong(prefix + idSource)
}

/**
 * Any model name containing "sdk" in any case counts, e.g. "Android SDK built for x86".
 */
fun isEmulator(): Boolean = Build.MODEL.lowercase().contains("sdk")


/**
 * Runs the passed block; any exception is logged and re-thrown.
 */
fun logAndRethrow(logger: KLogger, block: () -> Unit) {
    // Only Exception subclasses are logged; Errors pass through unlogged.
    try {
        block()
    } catch (e: Exception) {
        logger.error("Error: ", e)
        throw e
    }
}


/**
 * Run the passed block, catching and logging any exception instead of throwing it.
 */
fun runSafely(block: () -> Unit) {
    // Throwables that are not Exceptions still propagate to the caller.
    try {
        block()
    } catch (e: Exception) {
        getCommonLogger().error("Error:", e)
    }
}


/**
 * The first call creates and stores a random UUID; later calls read it back, so it stays fixed for
 * this app's data.
 */
fun Context.getMachineUuid(): UUID {
    val settings = getSharedPreferences(commonPreferencesName, Context.MODE_PRIVATE)
    val uuidText = settings.getString(machineUuidKey, null) ?: run {
        val newUuid = UUID.randomUUID().toString()
        // core-ktx edit applies asynchronously by default, and the new value is returned without
        // waiting for the write.
        settings.edit { putString(machineUuidKey, newUuid) }

        newUuid
    }

    // Throws if the stored text is not a valid UUID.
    return UUID.fromString(uuidText)
}


fun getPackageInfo(context: Context): PackageInfo? {
    return try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        getCommonLogger().error("Unable to get package metadata.", e)
        null
    }
}


fun getApplicationInfo(context: Context): ApplicationInfo? {
    return try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        getCommonLogger().error("Unable to get application metadata.", e)
        null
    }
}


fun parseHostPort(hostPort: String): HostAndPort {
    try {
        // "example.com:8080" yields ("example.com", 8080); a missing colon or a non-numeric port
        // ends up as IllegalArgumentException.
        val (host, port) = hostPort.split(":")
        return HostAndPort(host, port.toInt())
    } catch (e: Exception) {
        throw IllegalArgumentException("Failed to parse host name and port from '${hostPort}'")
    }

}

/**
 * Same high/low split as toBytes, carried as two longs.
 */
fun UUID.toProtoId(): Id = Id.newBuilder()
    .setHi(mostSignificantBits)
    .setLo(leastSignificantBits)
    .build()

/**
 * For instants before 1970 the seconds are negative and the nanos stay in 0..999999999, the same
 * convention protobuf Timestamp uses.
 */
fun Instant.toProtoTimestamp(): Timestamp = Timestamp.newBuilder()
    .setSeconds(epochSecond)
    .setNanos(nano)
    .build()


/**
 * A null receiver does nothing.
 */
fun Closeable?.closeQuietly() {
    if (this != null) {
        try {
            close()
        } catch (e: Exception) {
            getCommonLogger().error("Close failed", e)
        }
    }
}


@Suppress("RedundantSuspendModifier")
suspend inline fun waitCancelAndThen(crossinline block: () -> Unit): Nothing {
    try {
        // Suspends until the calling coroutine is cancelled.
        while (true) {
            // delay only leaves this loop by throwing CancellationException, so the function never
            // returns normally; block runs in finally and then the exception propagates.
            delay(Long.MAX_VALUE)
        }
    } finally {
        block()
    }
}
