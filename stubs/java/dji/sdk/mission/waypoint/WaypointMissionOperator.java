/* Stand-in for the DJI Mobile SDK (dji.sdk.mission.waypoint.WaypointMissionOperator): only the members this app calls. */
package dji.sdk.mission.waypoint;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointExecutionProgress;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionExecuteState;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.util.CommonCallbacks;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the loaded mission and walks its state on upload, start and stop, telling its listeners. The driver's
 * aircraft reports progress through {@link #reportProgress} and the end of a flight through {@link #finish}.
 */
public class WaypointMissionOperator {
    private final List<WaypointMissionOperatorListener> listeners = new CopyOnWriteArrayList<>();
    private volatile WaypointMission loadedMission;
    private volatile WaypointMissionState currentState = WaypointMissionState.READY_TO_UPLOAD;

    public void addListener(WaypointMissionOperatorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WaypointMissionOperatorListener listener) {
        listeners.remove(listener);
    }

    public WaypointMission getLoadedMission() {
        return loadedMission;
    }

    public WaypointMissionState getCurrentState() {
        return currentState;
    }

    public DJIError loadMission(WaypointMission mission) {
        // Only the waypoint count and the executing state are checked; the SDK also checks the
        // mission's parameters.
        if (mission == null || mission.getWaypointList().size() < 2) {
            return new DJIError(-1, "A mission needs at least 2 waypoints");
        }
        if (currentState == WaypointMissionState.EXECUTING || currentState == WaypointMissionState.EXECUTION_PAUSED) {
            return new DJIError(-1, "A mission is executing");
        }
        loadedMission = mission;
        currentState = WaypointMissionState.READY_TO_UPLOAD;
        return null;
    }

    public void uploadMission(CommonCallbacks.CompletionCallback callback) {
        if (loadedMission == null || currentState != WaypointMissionState.READY_TO_UPLOAD) {
            answer(callback, new DJIError(-1, "No mission ready to upload"));
            return;
        }
        // The upload completes at once on this thread, passing through UPLOADING to
        // READY_TO_EXECUTE with no progress; the SDK uploads the waypoints to the aircraft over
        // time.
        upload(WaypointMissionState.UPLOADING);
        upload(WaypointMissionState.READY_TO_EXECUTE);
        answer(callback, null);
    }

    public void startMission(CommonCallbacks.CompletionCallback callback) {
        if (currentState != WaypointMissionState.READY_TO_EXECUTE) {
            answer(callback, new DJIError(-1, "Mission not ready to execute"));
            return;
        }
        currentState = WaypointMissionState.EXECUTING;
        for (WaypointMissionOperatorListener l : listeners) l.onExecutionStart();
        reportProgress(new WaypointExecutionProgress(0, false, WaypointMissionExecuteState.INITIALIZING,
                loadedMission.getWaypointList().size()));
        answer(callback, null);
    }

    public void stopMission(CommonCallbacks.CompletionCallback callback) {
        if (currentState != WaypointMissionState.EXECUTING && currentState != WaypointMissionState.EXECUTION_PAUSED) {
            answer(callback, new DJIError(-1, "No mission executing"));
            return;
        }
        answer(callback, null);
        // Stopping only reports the finish with no error; no aircraft is commanded.
        finish(null);
    }

    public void reportProgress(WaypointExecutionProgress progress) {
        WaypointMissionExecutionEvent event = new WaypointMissionExecutionEvent(currentState, currentState, progress);
        for (WaypointMissionOperatorListener l : listeners) l.onExecutionUpdate(event);
    }

    public void finish(DJIError error) {
        currentState = WaypointMissionState.READY_TO_UPLOAD;
        for (WaypointMissionOperatorListener l : listeners) l.onExecutionFinish(error);
    }

    private void upload(WaypointMissionState next) {
        WaypointMissionUploadEvent event = new WaypointMissionUploadEvent(currentState, next);
        currentState = next;
        for (WaypointMissionOperatorListener l : listeners) l.onUploadUpdate(event);
    }

    private static void answer(CommonCallbacks.CompletionCallback callback, DJIError error) {
        if (callback != null) callback.onResult(error);
    }
}
