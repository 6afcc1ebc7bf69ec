/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.widget.IconButtonWidget): only the members this app calls. */
package dji.ux.beta.core.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * An icon that reports each click as UIState.WidgetClicked.
 */
public abstract class IconButtonWidget<T> extends ConstraintLayoutWidget<T> implements View.OnClickListener {
    protected ImageView foregroundImageView;
    protected final PublishProcessor<UIState> uiUpdateStateProcessor = PublishProcessor.create();

    public IconButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        foregroundImageView = new ImageView(context);
        addView(foregroundImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        uiUpdateStateProcessor.onNext(UIState.WidgetClicked.INSTANCE);
    }

    protected abstract void checkAndUpdateIconColor();

    @Override
    public String getIdealDimensionRatioString() {
        return "1:1";
    }

    public Flowable<UIState> getUIStateUpdates() {
        return uiUpdateStateProcessor.onBackpressureBuffer();
    }

    public abstract static class UIState {
        public static final class WidgetClicked extends UIState {
            public static final WidgetClicked INSTANCE = new WidgetClicked();

            private WidgetClicked() {
            }
        }
    }
}
