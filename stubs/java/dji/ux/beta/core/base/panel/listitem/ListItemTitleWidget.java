/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.listitem.ListItemTitleWidget): only the members this app calls. */
package dji.ux.beta.core.base.panel.listitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import dji.ux.beta.core.base.widget.ConstraintLayoutWidget;

/**
 * A settings row: icon and title, then what the subclasses add.
 */
public abstract class ListItemTitleWidget<T> extends ConstraintLayoutWidget<T> implements View.OnClickListener {
    protected LinearLayout row;
    private ImageView titleIcon;
    private TextView title;

    public ListItemTitleWidget(Context context, AttributeSet attrs, int defStyleAttr, int defaultStyle) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        titleIcon = new ImageView(context);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        row.addView(titleIcon, new LinearLayout.LayoutParams(48, 48));
        row.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        onListItemClick();
    }

    protected abstract void onListItemClick();

    public String getListItemTitle() {
        return title.getText().toString();
    }

    public void setListItemTitle(String text) {
        title.setText(text);
    }

    public Drawable getListItemTitleIcon() {
        return titleIcon.getDrawable();
    }

    public void setListItemTitleIcon(Drawable icon) {
        titleIcon.setImageDrawable(icon);
    }

    /**
     * These four value colors are fixed in this stub. The UX SDK widget lets each of them be set.
     */
    public int getNormalValueColor() {
        return Color.WHITE;
    }

    public int getWarningValueColor() {
        return Color.YELLOW;
    }

    public int getErrorValueColor() {
        return Color.RED;
    }

    public int getDisconnectedValueColor() {
        return Color.GRAY;
    }
}
