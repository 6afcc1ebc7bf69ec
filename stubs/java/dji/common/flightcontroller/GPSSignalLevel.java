/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.GPSSignalLevel): only the members this app calls. */
package dji.common.flightcontroller;

public enum GPSSignalLevel {
    NONE, LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5;
}
