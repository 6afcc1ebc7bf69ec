package com.lordera.ui.widget.videomenu

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.annotation.DrawableRes
import com.lordera.airhud.dji.m2.R
import com.lordera.app.AppStyleables
import com.lordera.ui.widget.videomenu.VideoModeListItemWidgetModel.VideoMode
import dji.common.product.Model
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.widget.FrameLayoutWidget
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.communication.OnStateChangeCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * A simple button widget geared toward thermal feeds that toggles between thermal and video feeds.
 *
 */
class ThermalToggleWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayoutWidget<Any>(context, attrs, defStyleAttr), View.OnClickListener {

    //region Fields
    private var labelTextView: TextView? = null
    private val widgetModel: VideoModeListItemWidgetModel by lazy {
        VideoModeListItemWidgetModel(
                DJISDKModel.getInstance(),
                ObservableInMemoryKeyedStore.getInstance())
    }

    private var videoMode: VideoModeListItemWidgetModel.VideoMode = VideoMode.UNKNOWN

    /**
     * Update callback for app-defined state changes
     */
    private var stateChangeCallback: OnStateChangeCallback<Any>? = null
    //endregion

    //region Lifecycle
    override fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.thermal_toggle_widget, this)
        // Every label setter dereferences labelTextView with !!, so calling one before initView
        // has run throws.
        labelTextView = findViewById(R.id.thermal_toggle_text_view_menu)

        setOnClickListener(this)

        if (attrs != null) {
            // Attributes are applied only after inflation, because the setters need labelTextView.
            initAttributes(context, attrs)
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, AppStyleables.ThermalToggleStyleable.ThermalToggleWidget)

        // Attribute indices: 0 = label background, 1 = label text color, 2 = label text size
        labelTextSize = typedArray.getDimension(2, 12f)
        labelTextColor = typedArray.getColor(1, -0x1)
        setLabelTextBackground(typedArray.getDrawable(0))

        typedArray.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Layout previews run in edit mode, where the model is neither set up nor cleaned up.
        if (!isInEditMode) {
            widgetModel.setup()
        }
    }

    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            widgetModel.cleanup()
        }

        // The callback is dropped on detach, so it must be set again after re-attaching.
        destroyListener()
        super.onDetachedFromWindow()
    }

    override fun reactToModelChanges() {
        addReaction(widgetModel
                .stateFlowable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { modelState: VideoModeListItemWidgetModel.State ->
                    updateUi(modelState)
                })
    }
    //endregion

    //region Listener
    /**
     * Set the update callback for app-defined state changes
     *
     * @param stateChangeCallback callback to be notified
     */
    fun setStateChangeCallback(stateChangeCallback: OnStateChangeCallback<Any>) {
        this.stateChangeCallback = stateChangeCallback
    }

    private fun destroyListener() {
        stateChangeCallback = null
    }
    //endregion

    //region Ratio and Visibility
    override fun getIdealDimensionRatioString(): String {
        return resources.getString(dji.ux.beta.map.R.string.uxsdk_widget_default_ratio)
    }

    fun setWidgetVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }
    //endregion

    //region Customization
    /**
     * Set the drawable resource to be used for label text background
     *
     * @param resourceId resource id of the drawable
     */
    fun setLabelTextBackground(@DrawableRes resourceId: Int) {
        labelTextView!!.setBackgroundResource(resourceId)
    }

    /**
     * Set the drawable to be used for label text background
     *
     * @param drawable instance of the drawable
     */
    fun setLabelTextBackground(drawable: Drawable?) {
        labelTextView!!.background = drawable
    }

    /**
     * Get the drawable used for label text background
     * @return drawable
     */
    fun getLabelBackground(): Drawable? {
        return labelTextView!!.background
    }

    /**
     * Set the value for label text color
     *
     * @param color int text color value
     */
    @get:ColorInt
    var labelTextColor: Int
        get() = labelTextView!!.currentTextColor
        set(color) {
            labelTextView!!.setTextColor(color)
        }

    /**
     * Set the value for label text size
     *
     * @param textSize float text size value
     */
    @get:Dimension
    var labelTextSize: Float
        get() = labelTextView!!.textSize
        set(textSize) {
            // Pixels, as the getter returns and the attribute's dimension gives
            labelTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
    //endregion

    override fun onClick(v: View) {

        // A tap moves VISIBLE_LIGHT to THERMAL. THERMAL goes to SPLIT, or straight back to
        // VISIBLE_LIGHT on MAVIC_2_ENTERPRISE_DUAL. SPLIT, UNKNOWN (the value before the first
        // state arrives) and any other mode go to VISIBLE_LIGHT.
        val newMode =  when {
            (videoMode == VideoMode.VISIBLE_LIGHT) -> VideoMode.THERMAL
            (videoMode == VideoMode.THERMAL) -> {
                if (widgetModel.productModel == Model.MAVIC_2_ENTERPRISE_DUAL) {
                    VideoMode.VISIBLE_LIGHT
                } else {
                    VideoMode.SPLIT
                }
            }
            else -> VideoMode.VISIBLE_LIGHT
        }

        // A failed switch is only logged. The label and videoMode keep their old values until the
        // model emits again.
        val disposable = widgetModel.switchVideoMode(newMode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { },
                        { throwable -> Log.e(ThermalToggleLogTag.TAG, "Video mode change failed", throwable) })

        addDisposable(disposable)
        // This fires as soon as the switch is requested, before it succeeds or fails, and it
        // always passes null.
        stateChangeCallback?.onStateChange(null)
    }

    private fun updateUi(modelState: VideoModeListItemWidgetModel.State) {
        // Connection sets visibility first. NO_THERMAL_AVAILABLE below then hides the widget even
        // while connected, so this order must stay.
        setWidgetVisible(modelState.connected)
        // The label names the mode a tap will switch to, so each branch here must stay in step
        // with the cycle in onClick.
        when (modelState.videoMode) {
            VideoMode.NO_THERMAL_AVAILABLE -> {
                setWidgetVisible(false)
            }
            VideoMode.VISIBLE_LIGHT -> {
                labelTextView?.setText(R.string.thermal_toggle_thermal, TextView.BufferType.NORMAL)
            }
            VideoMode.THERMAL -> {
                if (widgetModel.productModel == Model.MAVIC_2_ENTERPRISE_DUAL) {
                    labelTextView?.setText(R.string.thermal_toggle_visible, TextView.BufferType.NORMAL)
                } else {
                    labelTextView?.setText(R.string.thermal_toggle_split, TextView.BufferType.NORMAL)
                }
            }
            VideoMode.SPLIT -> {
                labelTextView?.setText(R.string.thermal_toggle_visible, TextView.BufferType.NORMAL)
            }
            else -> {
            }
        }
        // videoMode is set only from model state, never on tap. A second tap before the model
        // reports again therefore requests the same target mode.
        videoMode = modelState.videoMode;
    }
}
