package lordera.std.airhudio

import java.io.File
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lordera.std.logging.LoggerFactory

private val logger by lazy { LoggerFactory.logger {} }

/**
 * Checks for a newer version at start and every hour, and downloads it into [updateFile] when the user starts
 * the download.
 */
class AutoUpdater(private val updateFile: File, private val checker: AppAirhudIoChecker) {
    private var scope: CoroutineScope? = null
    private var offered: UpdateInfo? = null
    private var url: String? = null

    fun start() {
        current = this
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).apply {
            launch {
                while (isActive) {
                    try {
                        checker.check()?.let { (info, where) ->
                            if (info != offered) {
                                offered = info
                                url = where
                                UpdateEvents.available.postValue(info)
                            }
                        }
                    } catch (e: Exception) {
                        logger.warn("Update check failed: ${e.message}")
                    }
                    delay(60.minutes)
                }
            }
        }
    }

    fun stop() {
        scope?.cancel()
        scope = null
        if (current == this) current = null
    }

    companion object {
        private var current: AutoUpdater? = null

        /**
         * Started downloads the offered version; every status is told through UpdateEvents.downloadStatus.
         */
        fun updateStatus(status: DownloadStatus) {
            val updater = current
            val url = updater?.url
            if (status == DownloadStatus.Started && updater != null && url != null) {
                UpdateDownloader.instance.download(url, updater.updateFile)
            }
            UpdateDownloader.instance.updateStatus(status)
        }
    }
}
