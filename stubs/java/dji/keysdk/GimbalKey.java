/* Stand-in for the DJI Mobile SDK (dji.keysdk.GimbalKey): only the members this app calls. */
package dji.keysdk;

public class GimbalKey extends DJIKey {
    public static final String ATTITUDE_IN_DEGREES = "AttitudeInDegrees";

    private GimbalKey(int index, int subComponentIndex, String param) {
        super("Gimbal", index, subComponentIndex, param);
    }

    public static GimbalKey create(String param) {
        return new GimbalKey(0, 0, param);
    }
}
