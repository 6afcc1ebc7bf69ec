/*
 * Parses a chosen waypoint file, publishes the result as a mission event, and gives the widget a
 * stream of mission events. Setup binds the missionStateChangeKey store value to a processor that
 * starts at NoMission. loadWaypointFile writes a GeometryMission under that same key. A successful
 * load therefore reaches stateFlowable through the store binding, not directly from the load call.
 */
package com.lordera.ui.widget.waypointloader

import android.util.Log

import com.lordera.event.missionStateChangeKey
import com.lordera.mission.GeometryMission
import com.lordera.mission.MissionEvent
import com.lordera.mission.NoMission
import com.lordera.mission.ParsedWaypoints
import com.lordera.model.mission.MissionEventAdapter
import com.lordera.tools.parseKml
import com.lordera.tools.parseLitchiCsv
import com.lordera.ui.widget.waypointloader.WaypointLoaderLogTag.LOG_TAG

import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.util.DataProcessor

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Widget Model for WaypointLoaderListItemWidget: loads waypoint files
 * and tracks the current mission state
 */
internal class WaypointLoaderModel(
    djiSdkModel: DJISDKModel, private val keyedStore: ObservableInMemoryKeyedStore
) : WidgetModel(djiSdkModel, keyedStore) {
    /**
     * Holds the latest mission event; NoMission is the value before any store value is bound in.
     */
    private val stateProcessor: DataProcessor<MissionEvent> = DataProcessor.create(NoMission)
    /**
     * Built on the same keyed store and disposed in inCleanup.
     */
    private val missionEventAdapter = MissionEventAdapter(keyedStore)
    public override fun updateStates() {
    }

    public override fun inSetup() {
        bindDataProcessor(missionStateChangeKey, stateProcessor)
    }

    public override fun inCleanup() {
        missionEventAdapter.dispose()
    }

    /**
     * The widget's view of mission changes; it carries the values bound in inSetup.
     */
    val stateFlowable: Flowable<MissionEvent> = stateProcessor.toFlowable()

    fun loadWaypointFile(file: File): Completable {
        // The format is chosen by extension, ignoring case: Route.KML becomes kml and goes to
        // parseKml, while Route.Csv goes to parseLitchiCsv.
        val ext = file.extension.lowercase()
        val parsedWaypoints: ParsedWaypoints?
        // A file that cannot be read, like an unknown one, reaches the subscriber's error callback.
        try {
            // use closes each stream once parsing ends, including when the parser throws.
            when (ext) {
                "kml" -> parsedWaypoints = FileInputStream(file).use { parseKml(it) }
                "csv" -> parsedWaypoints = FileInputStream(file).use { parseLitchiCsv(it) }
                else -> {
                    // Any other extension fails before the file is opened.
                    val msg = "Unknown file format for parsing waypoints: ${file.name}"
                    Log.e(LOG_TAG, msg)
                    return Completable.error(Exception(msg))
                }
            }
        } catch (e: IOException) {
            return Completable.error(e)
        }
        // A parser that returns null also becomes an error, so no mission is published.
        return if (parsedWaypoints != null) {
            Log.d(LOG_TAG, "Loaded ${parsedWaypoints.waypoints.size} waypoints")
            // The mission is named after the file without its extension, so field.kml shows as
            // field. The Completable returned by setValue is what this load returns.
            keyedStore.setValue(missionStateChangeKey, GeometryMission(file.nameWithoutExtension, parsedWaypoints))
        } else {
            return Completable.error(Exception("Failed to parse waypoints: ${file.name}"))
        }
    }
}
