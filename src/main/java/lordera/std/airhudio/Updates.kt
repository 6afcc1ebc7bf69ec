package lordera.std.airhudio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

data class UpdateInfo(val currentVersion: String, val newVersion: String, val size: Long) : java.io.Serializable

enum class DownloadStatus { Started, Completed, Aborted }

/**
 * Bytes of the update downloaded so far, of [total].
 */
data class DownloadProgress(val downloaded: Long, val total: Long)

/**
 * Tells the app of a newer version and of the download's course: an observer gets the events told after it
 * started observing, not an earlier one again.
 */
class UpdateEvents {
    companion object {
        internal val available = EventLiveData<UpdateInfo>()
        internal val status = EventLiveData<DownloadStatus>()

        val updateAvailable: LiveData<UpdateInfo> = available
        val downloadStatus: LiveData<DownloadStatus> = status
    }
}

/**
 * A LiveData whose observers get only the values set after they started observing.
 */
internal class EventLiveData<T> : MutableLiveData<T>() {
    private val wrappers = HashMap<Observer<in T>, Observer<T>>()
    private var version = 0

    override fun setValue(value: T) {
        version++
        super.setValue(value)
    }

    override fun observeForever(observer: Observer<in T>) {
        val since = version
        val wrapper = Observer<T> { if (version > since) observer.onChanged(it) }
        wrappers[observer] = wrapper
        super.observeForever(wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        val wrapper = wrappers.remove(observer)
        if (wrapper != null) super.removeObserver(wrapper) else super.removeObserver(observer)
    }
}
