/*
 * Defines the log tag that MissionEventAdapter passes to Log.e.
 */
package com.lordera.model.mission

const val logTag = "al.MissionAdapter"
