/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.fpv.FPVWidget): only the members this app calls. */
package dji.ux.beta.core.widget.fpv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;
import dji.common.airlink.PhysicalSource;
import dji.keysdk.ProductKey;
import dji.sdk.base.BaseProduct;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.ux.beta.core.base.DJISDKModel;
import dji.ux.beta.core.base.SchedulerProvider;
import dji.ux.beta.core.util.SettingDefinitions;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.processors.BehaviorProcessor;

/**
 * Shows a video feed of the aircraft: the primary feed is its first camera, the secondary feed its second; the
 * camera name is "UNKNOWN" while the feed has no camera. The layout's uxsdk_videoSource gives the feed (primary unless
 * it says secondary).
 */
public class FPVWidget extends FrameLayout {
    private final BehaviorProcessor<String> cameraName = BehaviorProcessor.createDefault(PhysicalSource.UNKNOWN.name());
    private final TextView label;
    private SettingDefinitions.VideoSource videoSource;
    private Disposable connection;

    public FPVWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, dji.ux.R.styleable.FPVWidget);
        // This only sets which feed to name. No video is decoded or drawn here, unlike the SDK's
        // FPVWidget, which renders the chosen feed.
        videoSource = SettingDefinitions.VideoSource.values()[attributes.getInt(dji.ux.R.styleable.FPVWidget_uxsdk_videoSource, 0)];
        attributes.recycle();
        setBackgroundColor(Color.DKGRAY);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        addView(label);
    }

    public SettingDefinitions.VideoSource getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(SettingDefinitions.VideoSource source) {
        videoSource = source;
        updateCameraName();
    }

    public Flowable<String> getCameraName() {
        return cameraName.onBackpressureLatest();
    }

    private void updateCameraName() {
        BaseProduct product = DJISDKManager.getInstance().getProduct();
        int index = videoSource == SettingDefinitions.VideoSource.PRIMARY ? 0 : 1;
        String name = product == null || product.getCameras().size() <= index
                ? PhysicalSource.UNKNOWN.name() : product.getCameras().get(index).getDisplayName();
        // This text label is all the stub draws.
        label.setText(videoSource + ": " + name);
        cameraName.onNext(name);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        connection = DJISDKModel.getInstance().addListener(ProductKey.create(ProductKey.CONNECTION), this)
                .observeOn(SchedulerProvider.ui())
                .subscribe(connected -> updateCameraName());
        updateCameraName();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (connection != null) connection.dispose();
        super.onDetachedFromWindow();
    }
}
