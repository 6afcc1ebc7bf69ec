/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.panel.topbar.TopBarPanelWidget): only the members this app calls. */
package dji.ux.beta.core.panel.topbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import dji.ux.beta.core.widget.gpssignal.GPSSignalWidget;
import dji.ux.beta.core.widget.simulator.SimulatorIndicatorWidget;
import dji.ux.beta.core.widget.systemstatus.SystemStatusWidget;

public class TopBarPanelWidget extends LinearLayout {
    private final SystemStatusWidget systemStatusWidget;
    private final SimulatorIndicatorWidget simulatorIndicatorWidget;
    private final GPSSignalWidget gpsSignalWidget;

    /**
     * Only these three widgets are added. The SDK's top bar holds more, such as battery and signal
     * indicators.
     */
    public TopBarPanelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        systemStatusWidget = new SystemStatusWidget(context);
        simulatorIndicatorWidget = new SimulatorIndicatorWidget(context);
        gpsSignalWidget = new GPSSignalWidget(context);
        addView(systemStatusWidget);
        addView(simulatorIndicatorWidget);
        addView(gpsSignalWidget);
    }

    public SystemStatusWidget getSystemStatusWidget() {
        return systemStatusWidget;
    }

    public SimulatorIndicatorWidget getSimulatorIndicatorWidget() {
        return simulatorIndicatorWidget;
    }

    public GPSSignalWidget getGPSSignalWidget() {
        return gpsSignalWidget;
    }
}
