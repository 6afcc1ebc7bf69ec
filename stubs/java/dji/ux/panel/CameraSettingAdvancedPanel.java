/* Stand-in for the DJI UX SDK v4 panel (dji.ux.panel.CameraSettingAdvancedPanel): only the members this app calls. */
package dji.ux.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraSettingAdvancedPanel extends FrameLayout {
    public CameraSettingAdvancedPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Empty here, unlike the SDK's camera settings panel.
        setBackgroundColor(0xCC000000);
    }
}
