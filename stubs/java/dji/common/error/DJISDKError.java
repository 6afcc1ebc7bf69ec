/* Stand-in for the DJI Mobile SDK (dji.common.error.DJISDKError): only the members this app calls. */
package dji.common.error;

public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError(0, "Registration success");

    public DJISDKError(int errorCode, String description) {
        super(errorCode, description);
    }
}
