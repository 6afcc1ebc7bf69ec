/*
 * Provides the log tag that the waypoint loader model logs under.
 */
package com.lordera.ui.widget.waypointloader

internal object WaypointLoaderLogTag {
    const val LOG_TAG: String = "al.WaypointLoaderWidget"
}
