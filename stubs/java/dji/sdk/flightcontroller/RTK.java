/* Stand-in for the DJI Mobile SDK (dji.sdk.flightcontroller.RTK): only the members this app calls. */
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.RTKState;
import dji.common.flightcontroller.rtk.ReferenceStationSource;
import dji.common.util.CommonCallbacks;
import dji.keysdk.FlightControllerKey;
import dji.sdk.sdkmanager.AircraftDriver;

public class RTK {
    public static final FlightControllerKey REFERENCE_STATION_SOURCE = FlightControllerKey.create("RTKReferenceStationSource");

    public void setStateCallback(RTKState.Callback callback) {
        AircraftDriver.setCallback("rtk.state", callback == null ? null : v -> callback.onUpdate((RTKState) v));
    }

    /**
     * Keeps the source as the value of {@link #REFERENCE_STATION_SOURCE}.
     */
    public void setReferenceStationSource(ReferenceStationSource source, CommonCallbacks.CompletionCallback callback) {
        // The source is only stored; nothing switches, and success is always reported.
        AircraftDriver.setValue(REFERENCE_STATION_SOURCE, source);
        if (callback != null) callback.onResult(null);
    }
}
