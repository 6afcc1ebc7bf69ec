/* Stand-in for the DJI Mobile SDK (dji.sdk.products.Aircraft): only the members this app calls. */
package dji.sdk.products;

import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.RemoteController;

public class Aircraft extends BaseProduct {
    private final FlightController flightController = new FlightController();
    private final RemoteController remoteController = new RemoteController();

    public FlightController getFlightController() {
        return flightController;
    }

    public RemoteController getRemoteController() {
        return remoteController;
    }
}
