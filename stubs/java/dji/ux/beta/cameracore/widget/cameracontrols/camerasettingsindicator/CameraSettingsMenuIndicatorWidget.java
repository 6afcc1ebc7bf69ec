/* Stand-in for the DJI UX SDK beta (dji.ux.beta.cameracore.widget.cameracontrols.camerasettingsindicator.CameraSettingsMenuIndicatorWidget): only the members this app calls. */
package dji.ux.beta.cameracore.widget.cameracontrols.camerasettingsindicator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;
import dji.ux.beta.core.communication.OnStateChangeCallback;

/**
 * An indicator; a click on it calls the state change callback.
 */
public class CameraSettingsMenuIndicatorWidget extends TextView {
    private OnStateChangeCallback<Object> stateChangeCallback;

    public CameraSettingsMenuIndicatorWidget(Context context) {
        this(context, null);
    }

    public CameraSettingsMenuIndicatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Camera settings");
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
