/* Stand-in for the DJI UX SDK beta: what its toggled panels (RTK, simulator control) share here, a titled panel
 * that each state change shows or hides, telling its UI state stream. */
package dji.ux.beta.core.base.widget;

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
public abstract class TogglePanelWidget<S> extends FrameLayout implements OnStateChangeCallback<Object> {
    private final PublishProcessor<S> uiStates = PublishProcessor.create();

    protected TogglePanelWidget(Context context, AttributeSet attrs, String label) {
        super(context, attrs);
        TextView title = new TextView(context);
        title.setText(label);
        title.setTextColor(Color.WHITE);
        setBackgroundColor(0xCC000000);
        addView(title);
    }

    /** The UI state that tells the panel is now [visible] or not. */
    protected abstract S visibilityUpdated(boolean visible);

    @Override
    public void onStateChange(Object state) {
        ViewExtensions.toggleVisibility(this);
        uiStates.onNext(visibilityUpdated(getVisibility() == VISIBLE));
    }

    public Flowable<S> getUIStateUpdates() {
        return uiStates.onBackpressureBuffer();
    }
}
