/* Stand-in for the DJI Mobile SDK (dji.common.airlink.PhysicalSource): only the members this app calls. */
package dji.common.airlink;

public enum PhysicalSource {
    LEFT_CAM, RIGHT_CAM, TOP_CAM, FPV_CAM, UNKNOWN;
}
