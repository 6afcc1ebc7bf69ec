/* Stand-in for the DJI Mobile SDK (dji.sdk.sdkmanager.DJISDKInitEvent): only the members this app calls. */
package dji.sdk.sdkmanager;

public class DJISDKInitEvent {
    private final InitializationState initializationState;

    public DJISDKInitEvent(InitializationState initializationState) {
        this.initializationState = initializationState;
    }

    public InitializationState getInitializationState() {
        return initializationState;
    }

    public enum InitializationState { START_TO_INITIALIZE, INITIALIZED }
}
