package com.lordera.app

import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import lordera.std.airhudio.DownloadProgress

/**
 * Shows a download's progress as megabytes and as a bar.
 */
class ProgressObserver(private val status: TextView, private val bar: ProgressBar) : Observer<DownloadProgress> {
    override fun onChanged(progress: DownloadProgress) {
        bar.max = 100
        bar.progress = if (progress.total > 0) (100 * progress.downloaded / progress.total).toInt() else 0
        status.text = "%.2f / %.2f MB".format(progress.downloaded / 1E6, progress.total / 1E6)
    }
}
