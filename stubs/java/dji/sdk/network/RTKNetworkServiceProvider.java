/* Stand-in for the DJI Mobile SDK (dji.sdk.network.RTKNetworkServiceProvider): only the members this app calls. */
package dji.sdk.network;

import dji.common.error.DJIError;
import dji.common.flightcontroller.rtk.NetworkServiceChannelState;
import dji.common.flightcontroller.rtk.NetworkServiceSettings;
import dji.common.flightcontroller.rtk.NetworkServiceState;
import dji.common.util.CommonCallbacks;
import dji.sdk.sdkmanager.AircraftDriver;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Keeps the custom settings; starting the service tries a TCP connection to the configured caster and reports
 * the outcome as a NetworkServiceState to the callbacks.
 */
public class RTKNetworkServiceProvider {
    private volatile NetworkServiceSettings settings;

    public void setCustomNetworkSettings(NetworkServiceSettings settings) {
        this.settings = settings;
    }

    public NetworkServiceSettings getCustomNetworkSettings() {
        return settings;
    }

    public void addNetworkServiceStateCallback(NetworkServiceState.Callback callback) {
        AircraftDriver.listeners("rtk.network").add(callback);
    }

    public void removeNetworkServiceStateCallback(NetworkServiceState.Callback callback) {
        AircraftDriver.listeners("rtk.network").remove(callback);
    }

    public void startNetworkService(CommonCallbacks.CompletionCallback callback) {
        NetworkServiceSettings s = settings;
        if (s == null || s.getServerAddress() == null || s.getServerAddress().isEmpty() || s.getPort() <= 0) {
            DJIError error = new DJIError(-1, "Invalid network service settings");
            report(new NetworkServiceState(NetworkServiceChannelState.INVALID_REQUEST, error));
            if (callback != null) callback.onResult(error);
            return;
        }
        report(new NetworkServiceState(NetworkServiceChannelState.CONNECTING, null));
        if (callback != null) callback.onResult(null);
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                // This only opens and closes a TCP connection within 3 seconds; unlike the SDK's
                // network RTK service, no caster login or correction data follows.
                socket.connect(new InetSocketAddress(s.getServerAddress(), s.getPort()), 3000);
                report(new NetworkServiceState(NetworkServiceChannelState.TRANSMITTING, null));
            } catch (Exception e) {
                report(new NetworkServiceState(NetworkServiceChannelState.SERVER_NOT_REACHABLE,
                        new DJIError(-1, "Server not reachable: " + e.getMessage())));
            }
        }, "rtk-network").start();
    }

    private static void report(NetworkServiceState state) {
        for (Object callback : AircraftDriver.listeners("rtk.network")) {
            ((NetworkServiceState.Callback) callback).onNetworkServiceStateUpdate(state);
        }
    }
}
