package com.lordera.ui.widget.videomenu

/**
 * VideoMode list item widget - log tag
 */
object VideoModeWidgetLogTag {

    /**
     * Logcat tag constant
     */
    const val TAG = "al.VideoModeWidget"
}
