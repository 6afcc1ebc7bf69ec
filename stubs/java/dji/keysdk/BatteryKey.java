/* Stand-in for the DJI Mobile SDK (dji.keysdk.BatteryKey): only the members this app calls. */
package dji.keysdk;

public class BatteryKey extends DJIKey {
    public static final String CHARGE_REMAINING_IN_PERCENT = "ChargeRemainingInPercent";

    private BatteryKey(int index, int subComponentIndex, String param) {
        super("Battery", index, subComponentIndex, param);
    }

    public static BatteryKey create(String param) {
        return new BatteryKey(0, 0, param);
    }
}
