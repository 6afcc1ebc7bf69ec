/* Stand-in for the DJI UX SDK v4 panel (dji.ux.panel.CameraSettingExposurePanel): only the members this app calls. */
package dji.ux.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraSettingExposurePanel extends FrameLayout {
    public CameraSettingExposurePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Empty here, unlike the SDK's camera settings panel.
        setBackgroundColor(0xCC000000);
    }
}
