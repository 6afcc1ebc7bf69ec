/*
 * Runs a waypoint mission from a widget by keeping the current mission event in a keyed store and
 * publishing it, together with product connection, as a WidgetState stream. Setup binds the store
 * key to a processor, then polls every 500 ms until the SDK's waypoint operator exists and
 * attaches a listener to it. The listener turns operator callbacks into new mission events and
 * writes them back to the store. This moves a planned or finished mission to ExecutableMission
 * once upload is ready, then refreshes it during execution and ends it as FinishedMission. Upload,
 * start and pause each check the last published state and return a Completable.
 */
package com.lordera.ui.widget.missioncontrol

import android.util.Log

import com.lordera.event.missionStateChangeKey
import com.lordera.event.toCompletable
import com.lordera.mission.ExecutableMission
import com.lordera.mission.FinishedMission
import com.lordera.mission.MissionEvent
import com.lordera.mission.NoMission
import com.lordera.mission.PlannedMission
import com.lordera.mission.WaypointMissionInfo

import dji.common.error.DJIError
import dji.common.mission.waypoint.WaypointMissionDownloadEvent
import dji.common.mission.waypoint.WaypointMissionExecutionEvent
import dji.common.mission.waypoint.WaypointMissionState
import dji.common.mission.waypoint.WaypointMissionUploadEvent
import dji.sdk.mission.waypoint.WaypointMissionOperator
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.util.DataProcessor

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

private const val TAG = "al.MissionControlWidget"

class MissionControlWidgetModel(djiSdkModel: DJISDKModel, private val keyedStore: ObservableInMemoryKeyedStore)
    : WidgetModel(djiSdkModel, keyedStore) {


    /**
     * Looked up again on every access, so it stays null until the SDK exposes mission control;
     * callers copy it to a local before the null check.
     */
    private val missionOperator: WaypointMissionOperator?
        get() = DJISDKManager.getInstance()
            ?.missionControl?.waypointMissionOperator

    /**
     * Receives values from missionStateChangeKey through the binding in inSetup and holds
     * NoMission until the first value arrives.
     */
    private val missionEventStateProcessor = DataProcessor.create<MissionEvent>(NoMission)

    /**
     * Rebuilt in updateStates, and all three actions read their precondition from this value.
     */
    private val stateProcessor = DataProcessor.create(WidgetState(NoMission, false))
    val stateFlowable: Flowable<WidgetState> = stateProcessor.toFlowable()

    /**
     * The timer that waits for the mission operator; the tick body disposes of its own
     * subscription, and cleanup stops one that is still waiting.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Disposing first stops a poll that is still waiting, so no listener can be attached after
     * cleanup.
     */
    override fun inCleanup() {
        timerDisposable?.dispose()
        missionOperator?.removeListener(operatorListener)
    }

    override fun inSetup() {
        // Events written by sendMissionEvent reach this processor through this binding, which
        // closes the loop from listener to published state.
        bindDataProcessor(missionStateChangeKey, missionEventStateProcessor)

        // I have to add the listener with a small delay because the missionOperator is not available immediately.
        timerDisposable = Flowable.interval(500, TimeUnit.MILLISECONDS)
            .subscribe {
                val maybeOperator = missionOperator
                if (maybeOperator != null) {
                    maybeOperator.addListener(operatorListener)
                    // The interval's first tick comes 500 ms after subscribe returns, so
                    // timerDisposable is already set here, and disposing it stops the polling
                    // after a single addListener.
                    timerDisposable?.dispose()
                }
            }

    }

    override fun updateStates() {
        stateProcessor.onNext(WidgetState(missionEventStateProcessor.value, productConnectionProcessor.value))
    }


    /**
     * Starting needs an ExecutableMission, which the upload listener sets, and a reachable
     * operator; otherwise the returned Completable fails without calling the SDK.
     */
    fun startCurrentMission(): Completable {
        val missionEvent = stateProcessor.value.missionEvent
        val maybeOperator = missionOperator

        return if (missionEvent !is ExecutableMission || maybeOperator == null) {
            Completable.error(Exception("Could not start mission. Unexpected error."))
        } else {
            startMission(maybeOperator)
        }
    }

    private fun startMission(operator: WaypointMissionOperator): Completable {
        // The message lambda formats the code and description of the DJIError that the action
        // reports.
        return toCompletable(
            executableAction = { operator.startMission(it) },
            errorMessage = { "Start mission failed: (${it.errorCode} ${it.description}" }
        )
    }

    fun pauseCurrentMission(): Completable {
        val missionEvent = stateProcessor.value.missionEvent
        val maybeOperator = missionOperator

        // Pausing also requires the plan state to be EXECUTING, so a mission that is ready but not
        // yet running is rejected.
        return if (missionEvent !is ExecutableMission
            || missionEvent.missionPlan.state != WaypointMissionState.EXECUTING
            || maybeOperator == null
        ) {
            Completable.error(Exception("Could not pause mission. Unexpected error."))
        } else {
            pauseMission(maybeOperator)
        }
    }

    private fun pauseMission(operator: WaypointMissionOperator): Completable {
        // Pause is carried out by the operator's stopMission call.
        return toCompletable(
            executableAction = { operator.stopMission(it) },
            errorMessage = { "Pause mission failed: (${it.errorCode} ${it.description}" }
        )
    }

    /**
     * A FinishedMission can be uploaded again as well as a PlannedMission; NoMission and
     * ExecutableMission give an error.
     */
    fun uploadCurrentMission(): Completable {
        val missionEvent = stateProcessor.value.missionEvent
        val missionOperatorValue = missionOperator

        return if (missionEvent is PlannedMission && missionOperatorValue != null) {
            uploadMission(missionOperatorValue, missionEvent.missionPlan)
        } else if (missionEvent is FinishedMission && missionOperatorValue != null) {
            uploadMission(missionOperatorValue, missionEvent.missionPlan)
        } else {
            Completable.error(Exception("Could not upload mission. Unexpected error."))
        }
    }

    private fun uploadMission(operator: WaypointMissionOperator, mission: WaypointMissionInfo): Completable {
        // loadMission runs synchronously inside create, and because andThen subscribes to the
        // upload only after completion, a load error skips the upload entirely.
        return Completable.create { emitter ->
            // Load the mission first; a non-null error means loading failed
            operator.loadMission(mission.waypointMission)?.let {
                emitter.onError(Exception("Load mission failed: (${it.errorCode}) ${it.description}"))
            } ?: emitter.onComplete()
        }
            .andThen(
                toCompletable(
                    executableAction = { operator.uploadMission(it) },
                    errorMessage = { "Upload mission failed: (${it.errorCode} ${it.description}" }
                )
            )
    }

    /**
     * Created once with the model, so inCleanup removes the same instance that inSetup added.
     */
    private val operatorListener = object : WaypointMissionOperatorListener {
        override fun onExecutionUpdate(event: WaypointMissionExecutionEvent) {
            Log.d(TAG, "Execution update $event")

            val missionEvent = stateProcessor.value.missionEvent
            // Progress is applied only to a mission already marked executable, and each update
            // copies the plan with the new state and progress.
            if (missionEvent is ExecutableMission) {
                sendMissionEvent(
                    ExecutableMission(
                        missionPlan = missionEvent.missionPlan.copy(
                            state = event.currentState,
                            progress = event.progress
                        )
                    )
                )
            } else {
                Log.e(TAG, "Unexpected state on execution: $missionEvent")
            }
        }

        override fun onExecutionStart() {
            Log.d(TAG, "Execution start")
        }

        override fun onExecutionFinish(error: DJIError?) {
            Log.d(TAG, "Execution finish (error = $error)")

            val missionEvent = stateProcessor.value.missionEvent
            if (missionEvent is ExecutableMission) {

                // On success error is null, so errorMessage is null. A failure produces a message
                // from the error code and description.
                sendMissionEvent(
                    FinishedMission(
                        missionPlan = missionEvent.missionPlan,
                        errorMessage = error?.let { "Mission failed: (${it.errorCode}) ${it.description}" }
                    )
                )

            } else {
                Log.e(TAG, "Unexpected state on execution: $missionEvent")
            }
        }

        override fun onDownloadUpdate(event: WaypointMissionDownloadEvent) {
            Log.d(TAG, "Download event $event")
        }

        override fun onUploadUpdate(event: WaypointMissionUploadEvent) {
            Log.d(TAG, "Upload event $event")

            // Other upload states are only logged; READY_TO_EXECUTE is the single point where the
            // mission becomes executable.
            if (event.currentState == WaypointMissionState.READY_TO_EXECUTE) {
                val missionEvent = stateProcessor.value.missionEvent
                // Accepting ExecutableMission here lets a repeated ready event refresh the state,
                // and it keeps the existing plan apart from its new state.
                val mission = when (missionEvent) {
                    is PlannedMission -> missionEvent.missionPlan
                    is FinishedMission -> missionEvent.missionPlan
                    is ExecutableMission -> missionEvent.missionPlan
                    else -> null
                }

                if (mission != null) {
                    sendMissionEvent(
                        ExecutableMission(
                            mission.copy(state = event.currentState)
                        )
                    )
                } else {
                    Log.e(TAG, "Unexpected state after upload: ${stateProcessor.value}")
                }

            }
        }
    }

    private fun sendMissionEvent(missionEvent: MissionEvent) {
        // The store write, not stateProcessor, is the path for updates; a failed write is only
        // logged and the published state stays unchanged.
        keyedStore.setValue(missionStateChangeKey, missionEvent)
            .subscribe(
                {},
                { Log.e(TAG, "Unable to send mission event $missionEvent") }
            )
    }

    /**
     * Data class equality lets consumers compare successive states by value.
     */
    data class WidgetState(val missionEvent: MissionEvent, val connected: Boolean)
}
