package lordera.std.license

import android.content.Context
import androidx.core.content.edit
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import lordera.std.logging.LoggerFactory
import lordera.std.tools.serviceSetting
import lordera.std.tools.getHttpClient
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

private val logger by lazy { LoggerFactory.logger {} }

private const val PREFERENCES = "lordera.std.license"
private const val LAST_USER_KEY = "lastUser"

private val licenseState = MutableStateFlow<LicenseState>(LicenseUnknown)
private val uiStates = MutableSharedFlow<LicenseUiState>(replay = 1, extraBufferCapacity = 8)

private var checkerScope: CoroutineScope? = null
private var appContext: Context? = null
private var onExit: (() -> Unit)? = null

fun licenseStateFlow(): StateFlow<LicenseState> = licenseState

fun licenseStates(): Flow<LicenseUiState> = uiStates

/**
 * Starts checking: with no licence the user is asked to log in. [exit] closes the app.
 */
fun startLicenseChecker(context: Context, exit: () -> Unit) {
    stopLicenseChecker()
    appContext = context.applicationContext
    onExit = exit
    checkerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    uiStates.tryEmit(Loading())
    val lastUser = lastUser()
    licenseState.value = if (lastUser == null) NoLicense else UserInfoNeeded(lastUser)
    uiStates.tryEmit(LoginRequired)
}

fun stopLicenseChecker() {
    checkerScope?.cancel()
    checkerScope = null
    onExit = null
}

fun exitApp() {
    onExit?.invoke()
}

/**
 * Asks the licence server for the licence of [username] with [licenseKey]; the answer drives the states.
 */
fun requestLicense(username: String, licenseKey: String) {
    val scope = checkerScope ?: return
    appContext?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)?.edit { putString(LAST_USER_KEY, username) }
    uiStates.tryEmit(Checking)
    scope.launch {
        val user = UserInfoNeeded(username)
        try {
            val request = Request.Builder().url(serviceSetting("licenseServerUrl"))
                .post(FormBody.Builder().add("user", username).add("key", licenseKey).build())
                .build()
            getHttpClient().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> onLicense(parseLicense(JSONObject(body)))
                    response.code == 401 || response.code == 403 -> {
                        licenseState.value = InvalidCredentials
                        uiStates.emit(LoginFailed(user, body.ifBlank { "Invalid username or license key" }))
                    }
                    else -> {
                        licenseState.value = LicenseError("HTTP ${response.code}")
                        uiStates.emit(LoginRetry(user, "License server answered HTTP ${response.code}"))
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("License request failed", e)
            licenseState.value = LicenseError(e.message ?: e.toString())
            uiStates.emit(LoginRetry(user, "License server not reachable: ${e.message}"))
        }
    }
}

private fun lastUser(): String? =
    appContext?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)?.getString(LAST_USER_KEY, null)

private fun parseLicense(json: JSONObject): Pair<License, String> = License(
    licensee = json.getString("licensee"),
    expiry = Date(json.getLong("expiry")),
    key = json.getString("key"),
    details = LicenseDetails(json.getString("key"), json.getString("signature")),
) to json.optString("status", "valid")

private suspend fun onLicense(answer: Pair<License, String>) {
    val (license, status) = answer
    val state = when {
        status == "suspended" -> InvalidLicense(license, InvalidLicenseReason.Suspended)
        license.expiry.before(Date()) -> InvalidLicense(license, InvalidLicenseReason.Expired)
        else -> ValidLicense(license)
    }
    licenseState.value = state
    uiStates.emit(state as LicenseUiState)
}
