/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.PanelWidgetConfiguration): only the members this app calls. */
package dji.ux.beta.core.base.panel;

import android.content.Context;

public class PanelWidgetConfiguration {
    private final PanelWidgetType panelWidgetType;
    private final boolean showTitleBar;
    private final boolean hasCloseButton;
    private final String panelTitle;

    public PanelWidgetConfiguration(Context context, PanelWidgetType panelWidgetType, boolean showTitleBar,
                                    boolean hasCloseButton, String panelTitle) {
        this.panelWidgetType = panelWidgetType;
        this.showTitleBar = showTitleBar;
        this.hasCloseButton = hasCloseButton;
        this.panelTitle = panelTitle;
    }

    public PanelWidgetType getPanelWidgetType() {
        return panelWidgetType;
    }

    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    public String getPanelTitle() {
        return panelTitle;
    }
}
