/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.RTKState): only the members this app calls. */
package dji.common.flightcontroller;

import dji.common.flightcontroller.rtk.LocationStandardDeviation;

public class RTKState {
    private final boolean rtkBeingUsed;
    private final boolean maintainingPositionAccuracy;
    private final LocationStandardDeviation mobileStationStandardDeviation;

    public RTKState(boolean rtkBeingUsed, boolean maintainingPositionAccuracy, LocationStandardDeviation mobileStationStandardDeviation) {
        this.rtkBeingUsed = rtkBeingUsed;
        this.maintainingPositionAccuracy = maintainingPositionAccuracy;
        this.mobileStationStandardDeviation = mobileStationStandardDeviation;
    }

    public boolean isRTKBeingUsed() {
        return rtkBeingUsed;
    }

    public boolean isMaintainingPositionAccuracy() {
        return maintainingPositionAccuracy;
    }

    public LocationStandardDeviation getMobileStationStandardDeviation() {
        return mobileStationStandardDeviation;
    }

    public interface Callback {
        void onUpdate(RTKState state);
    }
}
