/*
 * Holds the log tag, plus the shared-preference file name and key that store the last chosen
 * mission path.
 */
package com.lordera.ui.widget.waypointloader

internal object WaypointLoaderConstants {
    const val LOG_TAG: String = "al.WaypointLoaderWidget"
    const val PREFS_NAME: String =
        "com.lordera.Mission.PREFERENCES"
    const val LAST_FOLDER_KEY: String = "Mission.LastMissionFolderName"
}
