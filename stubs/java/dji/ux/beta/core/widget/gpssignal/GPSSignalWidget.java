/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.gpssignal.GPSSignalWidget): only the members this app calls. */
package dji.ux.beta.core.widget.gpssignal;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;
import dji.ux.beta.core.communication.OnStateChangeCallback;

/**
 * An indicator; a click on it calls the state change callback.
 */
public class GPSSignalWidget extends TextView {
    private OnStateChangeCallback<Object> stateChangeCallback;

    public GPSSignalWidget(Context context) {
        this(context, null);
    }

    public GPSSignalWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("GPS");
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
