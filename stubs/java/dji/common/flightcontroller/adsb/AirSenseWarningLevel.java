/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.adsb.AirSenseWarningLevel): only the members this app calls. */
package dji.common.flightcontroller.adsb;

public enum AirSenseWarningLevel {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, UNKNOWN;
}
