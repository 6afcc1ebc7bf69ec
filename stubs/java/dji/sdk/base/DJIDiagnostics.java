/* Stand-in for the DJI Mobile SDK (dji.sdk.base.DJIDiagnostics): only the members this app calls. */
package dji.sdk.base;

import java.util.List;

public class DJIDiagnostics {
    private final DJIDiagnosticsType type;
    private final int componentIndex;
    private final int code;
    private final String reason;
    private final String solution;

    public DJIDiagnostics(DJIDiagnosticsType type, int componentIndex, int code, String reason, String solution) {
        this.type = type;
        this.componentIndex = componentIndex;
        this.code = code;
        this.reason = reason;
        this.solution = solution;
    }

    public DJIDiagnosticsType getType() {
        return type;
    }

    public int getComponentIndex() {
        return componentIndex;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getSolution() {
        return solution;
    }

    public enum DJIDiagnosticsType {
        OTHER, AIR1860, BATTERY, CAMERA, CENTER_BOARD, ON_SCREEN_DISPLAY, FLIGHT_CONTROLLER, GIMBAL, LIGHTBRIDGE,
        REMOTE_CONTROLLER, VISION, RTK, DEVICE_HEALTH_INFORMATION
    }

    public interface DiagnosticsInformationCallback {
        void onUpdate(List<DJIDiagnostics> diagnostics);
    }
}
