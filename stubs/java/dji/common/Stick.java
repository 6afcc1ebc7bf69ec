/* Stand-in for the DJI Mobile SDK (dji.common.Stick): only the members this app calls. */
package dji.common;

public class Stick {
    private final int horizontalPosition;
    private final int verticalPosition;

    public Stick(int horizontalPosition, int verticalPosition) {
        this.horizontalPosition = horizontalPosition;
        this.verticalPosition = verticalPosition;
    }

    public int getHorizontalPosition() {
        return horizontalPosition;
    }

    public int getVerticalPosition() {
        return verticalPosition;
    }
}
