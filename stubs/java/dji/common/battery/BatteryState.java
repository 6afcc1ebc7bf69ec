/* Stand-in for the DJI Mobile SDK (dji.common.battery.BatteryState): only the members this app calls. */
package dji.common.battery;

public class BatteryState {
    private final int chargeRemainingInPercent;

    public BatteryState(int chargeRemainingInPercent) {
        this.chargeRemainingInPercent = chargeRemainingInPercent;
    }

    public int getChargeRemainingInPercent() {
        return chargeRemainingInPercent;
    }

    public interface Callback {
        void onUpdate(BatteryState state);
    }
}
