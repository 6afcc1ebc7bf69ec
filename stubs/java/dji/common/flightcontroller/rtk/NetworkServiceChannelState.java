/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.rtk.NetworkServiceChannelState): only the members this app calls. */
package dji.common.flightcontroller.rtk;

public enum NetworkServiceChannelState {
    LOGIN_FAILURE, ACCOUNT_ERROR, ACCOUNT_EXPIRED, SERVICE_SUSPENSION, NETWORK_NOT_REACHABLE, SERVER_NOT_REACHABLE, CONNECTING, TRANSMITTING, DISCONNECTED, DISABLED, AIRCRAFT_DISCONNECTED, RTK_DONGLE_DISCONNECTED, INVALID_REQUEST, UNKNOWN;
}
