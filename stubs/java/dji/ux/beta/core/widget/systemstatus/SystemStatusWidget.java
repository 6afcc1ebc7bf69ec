/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.systemstatus.SystemStatusWidget): only the members this app calls. */
package dji.ux.beta.core.widget.systemstatus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;
import dji.ux.beta.core.communication.OnStateChangeCallback;

/**
 * An indicator; a click on it calls the state change callback.
 */
public class SystemStatusWidget extends TextView {
    private OnStateChangeCallback<Object> stateChangeCallback;

    public SystemStatusWidget(Context context) {
        this(context, null);
    }

    public SystemStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Status");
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
