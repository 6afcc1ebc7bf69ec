package lordera.std.airhudio

import lordera.std.tools.getHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * MQTT credentials the token service issues for a licence.
 */
data class Token(val username: String, val password: String)

/**
 * Shows the licence [key] and its [signature] to the token service at [scheme]://[host]:[port]; throws when
 * the service does not answer with a token.
 */
suspend fun requestToken(scheme: String, host: String, port: Int, key: String, signature: String): Token =
    withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$scheme://$host:$port/token")
            .post(FormBody.Builder().add("key", key).add("signature", signature).build())
            .build()
        getHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Token service answered HTTP ${response.code}")
            val json = JSONObject(response.body!!.string())
            Token(json.getString("username"), json.getString("password"))
        }
    }
