/*
 * Holds the widget id string for the action menu open widget.
 */
package com.lordera.ui.widget.actionmenu

object ActionMenuOpenKeys {
    const val widgetId:String = "al.ActionMenuOpen"
}
