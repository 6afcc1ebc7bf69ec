/* Stand-in for the DJI UX SDK beta (dji.ux.beta.accessory.widget.rtk.RTKWidget): only the members this app calls. */
package dji.ux.beta.accessory.widget.rtk;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.TogglePanelWidget;

public class RTKWidget extends TogglePanelWidget<RTKWidget.UIState> {
    public RTKWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "RTK");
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
