/* Stand-in for the DJI UX SDK beta (dji.ux.beta.cameracore.widget.cameracontrols.camerasettingsindicator.CameraSettingsMenuIndicatorWidget): only the members this app calls. */
package dji.ux.beta.cameracore.widget.cameracontrols.camerasettingsindicator;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.IndicatorWidget;

public class CameraSettingsMenuIndicatorWidget extends IndicatorWidget {
    public CameraSettingsMenuIndicatorWidget(Context context) {
        this(context, null);
    }

    public CameraSettingsMenuIndicatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "Camera settings");
    }
}
