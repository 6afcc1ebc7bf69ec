/* Stand-in for the DJI Mobile SDK (dji.common.camera.CameraVideoStreamSource): only the members this app calls. */
package dji.common.camera;

public enum CameraVideoStreamSource {
    WIDE, INFRARED_THERMAL, UNKNOWN;
}
