/* Stand-in for the DJI UX SDK beta: what its indicator widgets share here, a label whose click calls the state
 * change callback. */
package dji.ux.beta.core.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;
import dji.ux.beta.core.communication.OnStateChangeCallback;

/**
 * An indicator; a click on it calls the state change callback.
 */
public class IndicatorWidget extends TextView {
    private OnStateChangeCallback<Object> stateChangeCallback;

    protected IndicatorWidget(Context context, AttributeSet attrs, String label) {
        super(context, attrs);
        setText(label);
        setTextColor(Color.WHITE);
        setPadding(8, 4, 8, 4);
        setOnClickListener(v -> {
            if (stateChangeCallback != null) stateChangeCallback.onStateChange(null);
        });
    }

    public void setStateChangeCallback(OnStateChangeCallback<Object> callback) {
        stateChangeCallback = callback;
    }
}
