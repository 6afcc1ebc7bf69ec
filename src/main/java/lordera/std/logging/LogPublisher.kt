package lordera.std.logging

import java.io.File
import lordera.std.tools.serviceSetting
import lordera.std.tools.getHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads [logFile] to the log service with the licence key and app name it belongs to; throws when the upload
 * fails.
 */
fun publishLog(apiKey: String, licenseKey: String, appName: String, logFile: File) {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("licenseKey", licenseKey)
        .addFormDataPart("appName", appName)
        .addFormDataPart("log", logFile.name, logFile.asRequestBody("text/plain".toMediaType()))
        .build()
    val request = Request.Builder().url(serviceSetting("logUploadUrl")).header("X-Api-Key", apiKey).post(body).build()
    getHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw Exception("Log upload refused: HTTP ${response.code} ${response.body?.string().orEmpty()}".trim())
        }
    }
}
