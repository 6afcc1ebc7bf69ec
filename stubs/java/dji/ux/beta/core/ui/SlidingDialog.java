/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.ui.SlidingDialog): only the members this app calls. */
package dji.ux.beta.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Asks to confirm an action: the user slides the switch to confirm, or cancels.
 */
public class SlidingDialog extends Dialog {
    private final ImageView icon;
    private final TextView title;
    private final Switch slider;
    private OnEventListener onEventListener;

    public SlidingDialog(Context context, int theme) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        icon = new ImageView(context);
        title = new TextView(context);
        slider = new Switch(context);
        slider.setOnCheckedChangeListener((button, checked) -> {
            if (checked && onEventListener != null) onEventListener.onSlideChecked(this, true);
            button.setChecked(false);
        });
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            if (onEventListener != null) onEventListener.onCancelClick(this);
        });
        layout.addView(icon);
        layout.addView(title);
        layout.addView(slider);
        layout.addView(cancel);
        setContentView(layout);
    }

    public SlidingDialog setDialogIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        return this;
    }

    public SlidingDialog setDialogTitle(String text) {
        title.setText(text);
        return this;
    }

    public SlidingDialog setActionMessage(String text) {
        slider.setText(text);
        return this;
    }

    public SlidingDialog setOnEventListener(OnEventListener listener) {
        onEventListener = listener;
        return this;
    }

    public interface OnEventListener {
        void onCancelClick(DialogInterface dialog);

        void onSlideChecked(DialogInterface dialog, boolean isChecked);

        /**
         * Nothing in this stub calls this, as it shows no check box.
         */
        void onCheckBoxChecked(DialogInterface dialog, boolean isChecked);
    }
}
