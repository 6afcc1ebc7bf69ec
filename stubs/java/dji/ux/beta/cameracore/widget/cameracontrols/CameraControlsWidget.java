/* Stand-in for the DJI UX SDK beta (dji.ux.beta.cameracore.widget.cameracontrols.CameraControlsWidget): only the members this app calls. */
package dji.ux.beta.cameracore.widget.cameracontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import dji.ux.beta.cameracore.widget.cameracontrols.camerasettingsindicator.CameraSettingsMenuIndicatorWidget;
import dji.ux.beta.cameracore.widget.cameracontrols.exposuresettingsindicator.ExposureSettingsIndicatorWidget;

public class CameraControlsWidget extends LinearLayout {
    private final CameraSettingsMenuIndicatorWidget cameraSettingsMenuIndicatorWidget;
    private final ExposureSettingsIndicatorWidget exposureSettingsIndicatorWidget;

    public CameraControlsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Only the camera-settings and exposure indicators are built here. The UX SDK widget also
        // holds a photo/video switch and a capture button.
        cameraSettingsMenuIndicatorWidget = new CameraSettingsMenuIndicatorWidget(context);
        exposureSettingsIndicatorWidget = new ExposureSettingsIndicatorWidget(context);
        addView(cameraSettingsMenuIndicatorWidget);
        addView(exposureSettingsIndicatorWidget);
    }

    public CameraSettingsMenuIndicatorWidget getCameraSettingsMenuIndicatorWidget() {
        return cameraSettingsMenuIndicatorWidget;
    }

    public ExposureSettingsIndicatorWidget getExposureSettingsIndicatorWidget() {
        return exposureSettingsIndicatorWidget;
    }
}
