/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.panel.systemstatus.SystemStatusListPanelWidget): only the members this app calls. */
package dji.ux.beta.core.panel.systemstatus;

import android.content.Context;
import android.util.AttributeSet;
import dji.ux.beta.core.base.panel.ListPanelWidget;
import dji.ux.beta.core.base.panel.PanelWidgetConfiguration;
import dji.ux.beta.core.base.panel.PanelWidgetType;
import dji.ux.beta.core.communication.OnStateChangeCallback;
import dji.ux.beta.core.extension.ViewExtensions;

/**
 * The system status panel; each state change shows or hides it.
 */
public class SystemStatusListPanelWidget extends ListPanelWidget<Object> implements OnStateChangeCallback<Object> {
    public SystemStatusListPanelWidget(Context context, AttributeSet attrs) {
        super(context, attrs, 0, new PanelWidgetConfiguration(context, PanelWidgetType.LIST, true, true, "System status"));
    }

    /**
     * These hooks are empty, so the panel lists no status items, where the SDK's panel fills its
     * list.
     */
    @Override
    protected void initPanelWidget(Context context, AttributeSet attrs, int defStyleAttr,
                                   PanelWidgetConfiguration configuration) {
    }

    @Override
    protected void onSmartListModelCreated() {
    }

    @Override
    protected void reactToModelChanges() {
    }

    @Override
    public void onStateChange(Object state) {
        ViewExtensions.toggleVisibility(this);
    }
}
