/*
 * Declares a file-private log tag identical to the widget model's.
 */
package com.lordera.ui.widget.missioncontrol

private  const val TAG = "al.MissionControlWidget"
