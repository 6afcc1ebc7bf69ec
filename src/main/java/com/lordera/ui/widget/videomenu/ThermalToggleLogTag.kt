package com.lordera.ui.widget.videomenu

/**
 * Thermal toggle widget - log tag
 */
object ThermalToggleLogTag {

    /**
     * Logcat tag constant
     */
    const val TAG = "al.ThermalToggleWidget"
}
