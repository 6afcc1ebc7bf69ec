/*
 * Holds compile-time constants: a delay in milliseconds, a scale, an angle, an offset and a widget
 * name.
 */
package com.lordera.ui.widget.fpvoverride

object FpvOverrideConstants {
    const val DELAY_MS = 300

    const val SCALE = 1.0f
    const val ANGLE_DEGREES = 270
    const val OFFSET = 0

    const val WIDGET_NAME = "FPVWidget"
}
