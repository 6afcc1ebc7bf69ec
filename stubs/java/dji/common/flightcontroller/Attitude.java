/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.Attitude): only the members this app calls. */
package dji.common.flightcontroller;

public class Attitude {
    public final double pitch;
    public final double roll;
    public final double yaw;

    public Attitude(double pitch, double roll, double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }
}
