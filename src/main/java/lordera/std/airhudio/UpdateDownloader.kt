package lordera.std.airhudio

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import lordera.std.logging.LoggerFactory
import lordera.std.tools.getHttpClient
import okhttp3.Request

private val logger by lazy { LoggerFactory.logger {} }

/**
 * Downloads an update into a file, telling its progress.
 */
class UpdateDownloader {
    private val progress = MutableLiveData<DownloadProgress>()
    private var job: Job? = null

    fun downloadState(): LiveData<DownloadProgress> = progress

    fun download(url: String, file: File) {
        job?.cancel()
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                getHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                    val body = response.body!!
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                progress.postValue(DownloadProgress(done, total))
                            }
                        }
                    }
                }
                updateStatus(DownloadStatus.Completed)
            } catch (e: Exception) {
                if (isActive()) {
                    logger.error("Update download failed", e)
                    updateStatus(DownloadStatus.Aborted)
                }
            }
        }
    }

    private fun isActive() = job?.isActive == true

    /**
     * Tells [status]; Aborted also stops a running download.
     */
    fun updateStatus(status: DownloadStatus) {
        if (status == DownloadStatus.Aborted) job?.cancel()
        // each status reaches the observers, none is merged into a later one
        Handler(Looper.getMainLooper()).post { UpdateEvents.status.setValue(status) }
    }

    companion object {
        val instance = UpdateDownloader()
    }
}
