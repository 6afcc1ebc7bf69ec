/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.systemstatus.SystemStatusWidget): only the members this app calls. */
package dji.ux.beta.core.widget.systemstatus;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.IndicatorWidget;

public class SystemStatusWidget extends IndicatorWidget {
    public SystemStatusWidget(Context context) {
        this(context, null);
    }

    public SystemStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "Status");
    }
}
