/* Stand-in for the DJI UX SDK beta (dji.ux.beta.cameracore.widget.cameracontrols.exposuresettingsindicator.ExposureSettingsIndicatorWidget): only the members this app calls. */
package dji.ux.beta.cameracore.widget.cameracontrols.exposuresettingsindicator;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.IndicatorWidget;

public class ExposureSettingsIndicatorWidget extends IndicatorWidget {
    public ExposureSettingsIndicatorWidget(Context context) {
        this(context, null);
    }

    public ExposureSettingsIndicatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "Exposure");
    }
}
