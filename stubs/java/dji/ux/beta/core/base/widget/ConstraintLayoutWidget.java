/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.widget.ConstraintLayoutWidget): only the members this app calls. */
package dji.ux.beta.core.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import androidx.constraintlayout.widget.ConstraintLayout;
import dji.ux.beta.core.base.WidgetSizeDescription;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.processors.PublishProcessor;

public abstract class ConstraintLayoutWidget<T> extends ConstraintLayout {
    protected final PublishProcessor<T> widgetStateDataProcessor = PublishProcessor.create();
    private final Reactions reactions = new Reactions();

    public ConstraintLayoutWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    protected abstract void initView(Context context, AttributeSet attrs, int defStyleAttr);

    protected abstract void reactToModelChanges();

    public abstract String getIdealDimensionRatioString();

    public WidgetSizeDescription getWidgetSizeDescription() {
        return new WidgetSizeDescription(WidgetSizeDescription.SizeType.RATIO,
                WidgetSizeDescription.Dimension.WRAP, WidgetSizeDescription.Dimension.WRAP);
    }

    public Flowable<T> getWidgetStateUpdate() {
        return widgetStateDataProcessor.onBackpressureBuffer();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) reactions.attach(this::reactToModelChanges);
    }

    @Override
    protected void onDetachedFromWindow() {
        reactions.detach();
        super.onDetachedFromWindow();
    }

    protected void addReaction(Disposable reaction) {
        reactions.addReaction(reaction);
    }

    protected void addDisposable(Disposable disposable) {
        reactions.addDisposable(disposable);
    }
}
