/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.rtk.ReferenceStationSource): only the members this app calls. */
package dji.common.flightcontroller.rtk;

public enum ReferenceStationSource {
    CUSTOM_NETWORK_SERVICE;
}
