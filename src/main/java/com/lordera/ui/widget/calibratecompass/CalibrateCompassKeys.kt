package com.lordera.ui.widget.calibratecompass

/**
 * WidgetType Keystore
 *
 */
object CalibrateCompassKeys {
    //WidgetId Value
    const val widgetId:String = "al.CalibrateCompassWidget"
}
