/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.listitem.ListItemRadioButtonWidget): only the members this app calls. */
package dji.ux.beta.core.base.panel.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A settings row with a group of options; tapping one calls onOptionTapped().
 */
public abstract class ListItemRadioButtonWidget<T> extends ListItemTitleWidget<T> {
    private final RadioGroup group;

    public ListItemRadioButtonWidget(Context context, AttributeSet attrs, int defStyleAttr, int defaultStyle) {
        super(context, attrs, defStyleAttr, defaultStyle);
        group = new RadioGroup(context);
        group.setOrientation(RadioGroup.HORIZONTAL);
        row.addView(group);
    }

    protected int addOptionToGroup(String label) {
        int index = group.getChildCount();
        RadioButton option = new RadioButton(getContext());
        option.setText(label);
        option.setTextColor(getNormalValueColor());
        option.setOnClickListener(v -> onOptionTapped(index, label));
        group.addView(option);
        return index;
    }

    protected void setSelected(int index) {
        if (index >= 0 && index < group.getChildCount()) ((RadioButton) group.getChildAt(index)).setChecked(true);
    }

    protected abstract void onOptionTapped(int optionIndex, String optionLabel);

    @Override
    protected void onListItemClick() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setEnabled(enabled);
    }
}
