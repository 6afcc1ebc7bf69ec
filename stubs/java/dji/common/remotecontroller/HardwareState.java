/* Stand-in for the DJI Mobile SDK (dji.common.remotecontroller.HardwareState): only the members this app calls. */
package dji.common.remotecontroller;

public class HardwareState {
    public static class RightDial {
        private final int value;

        public RightDial(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FlightModeSwitch {
        ONE, TWO, THREE;

        public int value() {
            return ordinal();
        }
    }

    public static class Button {
        private final boolean clicked;

        public Button(boolean clicked) {
            this.clicked = clicked;
        }

        public boolean isClicked() {
            return clicked;
        }
    }

    public enum FiveDButtonDirection { POSITIVE, NEGATIVE, MIDDLE }

    public static class FiveDButton extends Button {
        private final FiveDButtonDirection horizontalDirection;
        private final FiveDButtonDirection verticalDirection;

        public FiveDButton(boolean clicked, FiveDButtonDirection horizontalDirection, FiveDButtonDirection verticalDirection) {
            super(clicked);
            this.horizontalDirection = horizontalDirection;
            this.verticalDirection = verticalDirection;
        }

        public FiveDButtonDirection getHorizontalDirection() {
            return horizontalDirection;
        }

        public FiveDButtonDirection getVerticalDirection() {
            return verticalDirection;
        }
    }
}
