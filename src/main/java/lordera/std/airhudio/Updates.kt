package lordera.std.airhudio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

data class UpdateInfo(val currentVersion: String, val newVersion: String, val size: Long)

enum class DownloadStatus { Started, Completed, Aborted }

/**
 * Bytes of the update downloaded so far, of [total].
 */
data class DownloadProgress(val downloaded: Long, val total: Long)

/**
 * Tells the app of a newer version and of the download's course.
 */
class UpdateEvents {
    companion object {
        internal val available = MutableLiveData<UpdateInfo>()
        internal val status = MutableLiveData<DownloadStatus>()

        val updateAvailable: LiveData<UpdateInfo> = available
        val downloadStatus: LiveData<DownloadStatus> = status
    }
}
