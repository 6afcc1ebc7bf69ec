package lordera.std.airhudio

import lordera.std.tools.serviceSetting
import lordera.std.tools.getHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the update server for the newest version of [product].
 */
class AppAirhudIoChecker(private val product: String, private val currentVersion: String) {
    /**
     * The newest version and where to fetch it, when it is newer than the running one.
     */
    fun check(): Pair<UpdateInfo, String>? {
        val base = serviceSetting("updateServerUrl")
        val request = Request.Builder().url("$base/products/$product/latest").build()
        getHttpClient().newCall(request).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw Exception("Update server answered HTTP ${response.code}")
            val json = JSONObject(response.body!!.string())
            val version = json.getString("version")
            if (compareVersions(version, currentVersion) <= 0) return null
            return UpdateInfo(currentVersion, version, json.getLong("size")) to base + json.getString("path")
        }
    }
}

/**
 * Compares versions such as "v1.1.72" number by number.
 */
internal fun compareVersions(a: String, b: String): Int {
    val left = a.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toLong() }
    val right = b.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toLong() }
    for (i in 0 until maxOf(left.size, right.size)) {
        val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}
