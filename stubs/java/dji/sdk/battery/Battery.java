/* Stand-in for the DJI Mobile SDK (dji.sdk.battery.Battery): only the members this app calls. */
package dji.sdk.battery;

import dji.common.battery.BatteryState;
import dji.sdk.base.BaseComponent;
import dji.sdk.sdkmanager.AircraftDriver;

public class Battery extends BaseComponent {
    public void setStateCallback(BatteryState.Callback callback) {
        AircraftDriver.setCallback("battery.state", callback == null ? null : v -> callback.onUpdate((BatteryState) v));
    }
}
