package lordera.std.license

import java.util.Date

/**
 * A licence issued by the licence server, signed so it can be checked offline.
 */
data class License(
    val licensee: String,
    val expiry: Date,
    val key: String,
    val details: LicenseDetails,
)

data class LicenseDetails(val key: String, val signature: String)

enum class InvalidLicenseReason { Expired, Suspended, Unverifiable }

/**
 * What is known of the user's licence.
 */
sealed class LicenseState

object LicenseUnknown : LicenseState()

data class UserInfoNeeded(val username: String) : LicenseState()

/**
 * A state that carries a licence.
 */
sealed class LicensedState(open val license: License) : LicenseState()

data class ValidLicense(override val license: License) : LicensedState(license), LicenseUiState

data class InvalidLicense(override val license: License, val reason: InvalidLicenseReason) :
    LicensedState(license), LicenseUiState

object InvalidCredentials : LicenseState()

data class LicenseError(val message: String) : LicenseState()

object NoLicense : LicenseState()

/**
 * What the licence screens show next.
 */
sealed interface LicenseUiState

object LoginRequired : LicenseUiState

data class LoginRetry(val user: UserInfoNeeded?, val errorMsg: String) : LicenseUiState

data class LoginFailed(val user: UserInfoNeeded?, val errorMsg: String) : LicenseUiState

object Checking : LicenseUiState

class Loading : LicenseUiState
