/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.listitem.ListItemLabelButtonWidget): only the members this app calls. */
package dji.ux.beta.core.base.panel.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

/**
 * A settings row with a value label and a button; a click on the button calls onButtonClick().
 */
public abstract class ListItemLabelButtonWidget<T> extends ListItemTitleWidget<T> {
    private final TextView label;
    private final Button button;

    public ListItemLabelButtonWidget(Context context, AttributeSet attrs, int defStyleAttr, WidgetType widgetType,
                                     int defaultStyle) {
        super(context, attrs, defStyleAttr, defaultStyle);
        label = new TextView(context);
        label.setTextColor(getNormalValueColor());
        button = new Button(context);
        button.setOnClickListener(v -> onButtonClick());
        if (widgetType != WidgetType.BUTTON) row.addView(label);
        if (widgetType != WidgetType.LABEL) row.addView(button);
    }

    @Override
    protected void onListItemClick() {
    }

    protected abstract void onButtonClick();

    public String getListItemLabel() {
        return label.getText().toString();
    }

    public void setListItemLabel(String text) {
        label.setText(text);
    }

    public int getListItemLabelTextColor() {
        return label.getCurrentTextColor();
    }

    public void setListItemLabelTextColor(int color) {
        label.setTextColor(color);
    }

    public String getListItemButtonText() {
        return button.getText().toString();
    }

    public void setListItemButtonText(String text) {
        button.setText(text);
    }

    public boolean isListItemButtonEnabled() {
        return button.isEnabled();
    }

    public void setListItemButtonEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    public enum WidgetType { LABEL, BUTTON, LABEL_BUTTON }
}
