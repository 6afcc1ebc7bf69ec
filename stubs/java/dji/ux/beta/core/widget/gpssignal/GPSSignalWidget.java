/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.gpssignal.GPSSignalWidget): only the members this app calls. */
package dji.ux.beta.core.widget.gpssignal;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.IndicatorWidget;

public class GPSSignalWidget extends IndicatorWidget {
    public GPSSignalWidget(Context context) {
        this(context, null);
    }

    public GPSSignalWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "GPS");
    }
}
