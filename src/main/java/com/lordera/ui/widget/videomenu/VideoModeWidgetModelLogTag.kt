package com.lordera.ui.widget.videomenu

/**
 * VideoMode list item widget model - log tag
 */
object VideoModeWidgetModelLogTag {

    /**
     * Logcat tag constant
     */
    const val TAG = "al.VideoModeWidgetModel"
}
