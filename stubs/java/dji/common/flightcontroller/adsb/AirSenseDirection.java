/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.adsb.AirSenseDirection): only the members this app calls. */
package dji.common.flightcontroller.adsb;

public enum AirSenseDirection {
    NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST, UNKNOWN;
}
