/*
 * Tabs keyed by integers that match list positions, and fromValue throws NoSuchElementException
 * when no tab has the given value.
 */
package com.lordera.ui.widget.generalsettings

enum class GeneralSettingsTab(private val value: Int) {
    ACTIONS(0), RTK(1), UNKNOWN(2);

    fun getValue(): Int {
        return value
    }

    companion object {
        fun fromValue(value: Int): GeneralSettingsTab =
            values().first { it.getValue() == value }
    }
}
