/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.rtk.NetworkServiceState): only the members this app calls. */
package dji.common.flightcontroller.rtk;

import dji.common.error.DJIError;

public class NetworkServiceState {
    private final NetworkServiceChannelState channelState;
    private final DJIError error;

    public NetworkServiceState(NetworkServiceChannelState channelState, DJIError error) {
        this.channelState = channelState;
        this.error = error;
    }

    public NetworkServiceChannelState getChannelState() {
        return channelState;
    }

    public DJIError getError() {
        return error;
    }

    public interface Callback {
        void onNetworkServiceStateUpdate(NetworkServiceState state);
    }
}
