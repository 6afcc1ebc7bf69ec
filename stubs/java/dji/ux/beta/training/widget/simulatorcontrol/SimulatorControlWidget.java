/* Stand-in for the DJI UX SDK beta (dji.ux.beta.training.widget.simulatorcontrol.SimulatorControlWidget): only the members this app calls. */
package dji.ux.beta.training.widget.simulatorcontrol;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.TogglePanelWidget;

/**
 * Shows only a title, unlike the SDK panel with its simulator start and stop controls.
 */
public class SimulatorControlWidget extends TogglePanelWidget<SimulatorControlWidget.UIState> {
    public SimulatorControlWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "Simulator control");
    }

    @Override
    protected UIState visibilityUpdated(boolean visible) {
        return new UIState.VisibilityUpdated(visible);
    }

    public abstract static class UIState {
        public static final class VisibilityUpdated extends UIState {
            private final boolean visible;

            public VisibilityUpdated(boolean visible) {
                this.visible = visible;
            }

            public boolean isVisible() {
                return visible;
            }
        }
    }
}
