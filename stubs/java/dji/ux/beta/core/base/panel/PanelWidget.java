/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.PanelWidget): only the members this app calls. */
package dji.ux.beta.core.base.panel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import dji.ux.beta.core.base.widget.ConstraintLayoutWidget;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * A panel: a title bar with an optional close button over the panel's content.
 */
public abstract class PanelWidget<S, T> extends ConstraintLayoutWidget<T> {
    protected LinearLayout content;
    private final PublishProcessor<Boolean> closeButtonProcessor = PublishProcessor.create();

    public PanelWidget(Context context, AttributeSet attrs, int defStyleAttr, PanelWidgetConfiguration configuration) {
        super(context, attrs, defStyleAttr);
        if (configuration.isShowTitleBar()) {
            LinearLayout titleBar = new LinearLayout(context);
            TextView title = new TextView(context);
            title.setText(configuration.getPanelTitle());
            title.setTextColor(Color.WHITE);
            titleBar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            if (configuration.hasCloseButton()) {
                Button close = new Button(context);
                close.setText("Close");
                close.setOnClickListener(v -> closeButtonProcessor.onNext(true));
                titleBar.addView(close);
            }
            content.addView(titleBar, 0);
        }
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xCC000000);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Flowable<Boolean> closeButtonPressed() {
        return closeButtonProcessor.onBackpressureBuffer();
    }
}
