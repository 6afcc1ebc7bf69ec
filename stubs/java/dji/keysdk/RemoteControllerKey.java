/* Stand-in for the DJI Mobile SDK (dji.keysdk.RemoteControllerKey): only the members this app calls. */
package dji.keysdk;

public class RemoteControllerKey extends DJIKey {
    public static final String CUSTOM_BUTTON_1 = "CustomButton1";
    public static final String CUSTOM_BUTTON_2 = "CustomButton2";
    public static final String FIVE_D_BUTTON = "FiveDButton";
    public static final String FLIGHT_MODE_SWITCH_POSITION = "FlightModeSwitchPosition";
    public static final String GO_HOME_BUTTON = "GoHomeButton";
    public static final String LEFT_DIAL = "LeftDial";
    public static final String LEFT_STICK_VALUE = "LeftStickValue";
    public static final String PAUSE_BUTTON = "PauseButton";
    public static final String RECORD_BUTTON = "RecordButton";
    public static final String RIGHT_DIAL = "RightDial";
    public static final String RIGHT_STICK_VALUE = "RightStickValue";
    public static final String SHUTTER_BUTTON = "ShutterButton";

    private RemoteControllerKey(int index, int subComponentIndex, String param) {
        super("RemoteController", index, subComponentIndex, param);
    }

    public static RemoteControllerKey create(String param) {
        return new RemoteControllerKey(0, 0, param);
    }
}
