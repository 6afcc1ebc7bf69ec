/*
 * Merges the current mission event from the shared keyed store and the product connection flag
 * into one WidgetState stream for the widget. Setup binds the mission-state key to
 * missionEventStateProcessor, and updateStates emits both latest values together.
 * setMissionCreated writes a PlannedMission back under that same key.
 */
package com.lordera.ui.widget.waypointmap

import android.util.Log
import com.lordera.event.missionStateChangeKey
import com.lordera.mission.MissionEvent
import com.lordera.mission.NoMission
import com.lordera.mission.PlannedMission
import com.lordera.mission.WaypointMissionInfo
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.util.DataProcessor
import io.reactivex.rxjava3.core.Flowable

/** Log tag for this widget model. */
private const val logTag = "al.WaypointMapWidget"

/**
 * Widget Model for the [WaypointMapWidget]
 */
class WaypointMapWidgetModel(
    djiSdkModel: DJISDKModel,
    val keyedStore: ObservableInMemoryKeyedStore
) : WidgetModel(djiSdkModel, keyedStore) {
    /**
     * Starts at NoMission so that state has a mission event before anything is published under the
     * key.
     */
    private val missionEventStateProcessor: DataProcessor<MissionEvent> = DataProcessor.create(NoMission)
    /**
     * Initial state is NoMission and not connected, so the widget first sees a clear map.
     */
    private val stateProcessor: DataProcessor<WidgetState> =
        DataProcessor.create(WidgetState(NoMission, false))
    val stateFlowable: Flowable<WidgetState> = stateProcessor.toFlowable()


    //region Lifecycle
    override fun inSetup() {
        bindDataProcessor(missionStateChangeKey, missionEventStateProcessor)
    }

    override fun inCleanup() {

    }

    override fun updateStates() {
        // Each emission pairs the latest mission event with the latest connection flag, so a
        // change in connection alone re-sends the unchanged mission event.
        stateProcessor.onNext(
            WidgetState(
                missionEventStateProcessor.value,
                productConnectionProcessor.value
            )
        )
    }
    //endregion

    fun setMissionCreated(mission: WaypointMissionInfo) {
        val plannedMission: MissionEvent = PlannedMission(mission)

        // Errors are only logged, so the caller is never told whether the write failed.
        keyedStore.setValue(missionStateChangeKey, plannedMission).subscribe(
            {
                Log.d(logTag, "Sent mission ready for upload state")
            },
            { error ->
                Log.d(logTag, "Failed: ${error.message}");
            }
        );
    }

    /**
     * Passed to the widget's handleState, which chooses its action by missionEvent and checks
     * connected before planning a mission or showing the toast.
     */
    data class WidgetState(
        val missionEvent: MissionEvent,
        val connected: Boolean
    )
}
