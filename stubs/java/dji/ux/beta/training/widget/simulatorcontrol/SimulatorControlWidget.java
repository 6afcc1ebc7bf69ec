/* Stand-in for the DJI UX SDK beta (dji.ux.beta.training.widget.simulatorcontrol.SimulatorControlWidget): only the members this app calls. */
package dji.ux.beta.training.widget.simulatorcontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;
import dji.ux.beta.core.communication.OnStateChangeCallback;
import dji.ux.beta.core.extension.ViewExtensions;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * A panel that each state change shows or hides, telling its UI state stream.
 */
public class SimulatorControlWidget extends FrameLayout implements OnStateChangeCallback<Object> {
    private final PublishProcessor<UIState> uiStates = PublishProcessor.create();

    public SimulatorControlWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView title = new TextView(context);
        title.setText("Simulator control");
        title.setTextColor(Color.WHITE);
        setBackgroundColor(0xCC000000);
        addView(title);
    }

    @Override
    public void onStateChange(Object state) {
        ViewExtensions.toggleVisibility(this);
        uiStates.onNext(new UIState.VisibilityUpdated(getVisibility() == VISIBLE));
    }

    public Flowable<UIState> getUIStateUpdates() {
        return uiStates.onBackpressureBuffer();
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
