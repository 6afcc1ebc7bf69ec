/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.simulator.SimulatorIndicatorWidget): only the members this app calls. */
package dji.ux.beta.core.widget.simulator;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.widget.IndicatorWidget;

public class SimulatorIndicatorWidget extends IndicatorWidget {
    public SimulatorIndicatorWidget(Context context) {
        this(context, null);
    }

    public SimulatorIndicatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs, "Simulator");
    }
}
