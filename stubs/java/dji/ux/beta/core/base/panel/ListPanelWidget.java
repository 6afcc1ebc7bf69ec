/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.ListPanelWidget): only the members this app calls. */
package dji.ux.beta.core.base.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A panel listing the widgets of its smart list model.
 */
public abstract class ListPanelWidget<T> extends PanelWidget<View, T> {
    private SmartListModel smartListModel;

    public ListPanelWidget(Context context, AttributeSet attrs, int defStyleAttr, PanelWidgetConfiguration configuration) {
        super(context, attrs, defStyleAttr, configuration);
        initPanelWidget(context, attrs, defStyleAttr, configuration);
    }

    protected abstract void initPanelWidget(Context context, AttributeSet attrs, int defStyleAttr,
                                            PanelWidgetConfiguration configuration);

    protected abstract void onSmartListModelCreated();

    public void setSmartListModel(SmartListModel model) {
        if (smartListModel != null) {
            for (View widget : smartListModel.getActiveWidgets()) content.removeView(widget);
        }
        smartListModel = model;
        if (model != null) {
            for (View widget : model.getActiveWidgets()) content.addView(widget);
        }
        onSmartListModelCreated();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (smartListModel != null) smartListModel.setUp();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (smartListModel != null) smartListModel.cleanUp();
        super.onDetachedFromWindow();
    }

    @Override
    public String getIdealDimensionRatioString() {
        return null;
    }
}
