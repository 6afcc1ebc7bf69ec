/*
 * Drives one icon button that uploads, starts or pauses the current waypoint mission. The model is
 * created lazily, set up when the view attaches to a window and cleaned up when it detaches. While
 * it is active, its state stream decides which of three icon instances the button shows and
 * whether the button is visible and enabled. A click arrives through the base class's UI state
 * stream and is dispatched on the icon currently displayed, which opens one shared sliding dialog
 * set up for that action. Sliding to confirm runs the model call, and its result is reported as a
 * toast.
 */
package com.lordera.ui.widget.missioncontrol

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.lordera.airhud.dji.m2.R
import com.lordera.mission.ExecutableMission
import com.lordera.mission.FinishedMission
import com.lordera.mission.PlannedMission
import dji.common.mission.waypoint.WaypointMissionState
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.widget.IconButtonWidget
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.extension.ViewExtensions
import dji.ux.beta.core.ui.SlidingDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

open class MissionControlWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : IconButtonWidget<Any>(context, attrs, defStyleAttr) {

    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() { viewCache.clear() }

    fun findCachedView(viewId: Int): View? {
        viewCache[viewId]?.let { return it }
        val found = findViewById<View>(viewId) ?: return null
        viewCache[viewId] = found
        return found
    }

    /**
     * One dialog instance serves all three actions. Each show function overwrites its icon, title,
     * message and listener before showing it, so only the listener set last is active.
     */
    private val slidingDialog: SlidingDialog = SlidingDialog(context, R.style.MissionControlDialogTheme)
    /**
     * These same Drawable objects are both what applyWidgetState puts on the button and what
     * handleButtonClick compares against, so the click dispatch depends on keeping these exact
     * instances.
     */
    private var uploadIcon: Drawable = ViewExtensions.getDrawable(this, R.drawable.app_icons8_mission_upload)
    private var startIcon: Drawable = ViewExtensions.getDrawable(this, R.drawable.app_icons8_mission_start)
    private var stopIcon: Drawable = ViewExtensions.getDrawable(this, R.drawable.app_icons8_mission_stop)
    /**
     * Built on first use from the SDK model and the in-memory keyed store singletons.
     */
    private val model by lazy { MissionControlWidgetModel(DJISDKModel.getInstance(), ObservableInMemoryKeyedStore.getInstance()) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This is skipped in layout preview so that the preview does not set up the SDK model. The
        // detach path checks the same flag, which keeps setup and cleanup paired.
        if (!isInEditMode) {
            model.setup()
        }
    }

    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            model.cleanup()
        }
        super.onDetachedFromWindow()
    }

    override fun reactToModelChanges() {

        // Both streams are moved to the main thread because their handlers change the view's
        // visibility and icon and open dialogs.
        addReaction(model.stateFlowable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { state -> applyWidgetState(state) })

        addReaction(uiUpdateStateProcessor
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { state -> handleButtonClick(state) })
    }

    /**
     * The empty body means this widget does no icon color update of its own.
     */
    override fun checkAndUpdateIconColor() {

    }

    /**
     * Updates the button icon, visibility and enabled state from the widget state.
     */
    private fun applyWidgetState(state: MissionControlWidgetModel.WidgetState) {
        // A disconnected product hides the button, whatever the mission event is.
        if (state.connected.not()) {
            visibility = GONE
            return
        }

        val missionEvent = state.missionEvent

        val imageView = foregroundImageView
        // Example: an ExecutableMission whose plan is EXECUTING gives stopIcon, the button becomes
        // visible and enabled, and a click then opens the stop dialog. A PlannedMission or
        // FinishedMission gives uploadIcon. Any other event, or null, falls to the run block and
        // hides the button.
        val icon = when(missionEvent) {
            is PlannedMission -> uploadIcon
            is FinishedMission -> uploadIcon
            is ExecutableMission -> {
                when (missionEvent.missionPlan.state) {
                    WaypointMissionState.EXECUTING -> stopIcon
                    WaypointMissionState.EXECUTION_PAUSED -> startIcon
                    WaypointMissionState.READY_TO_EXECUTE -> startIcon
                    // While uploading, and in any other state, the button stays visible but
                    // disabled and the icon is left unchanged, until a state with an icon.
                    WaypointMissionState.UPLOADING -> {
                        visibility = VISIBLE
                        isEnabled = false
                        return
                    }
                    else -> {
                        visibility = VISIBLE
                        isEnabled = false
                        return
                    }
                }
            }
            else -> null
        } ?: run { visibility = GONE; return }

        // Only this path re-enables the button after the disabled branches above.
        ViewExtensions.setImageDrawable(imageView, icon)
        visibility = VISIBLE
        isEnabled = true
    }

    private fun uploadMission() {

        // Upload failures are also written to the log; the start and pause paths below report
        // errors only as toasts.
        model.uploadCurrentMission()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                        ViewExtensions.showShortToast(this,  "Mission uploaded successfully!")
            }, { e ->
                    val message = "Mission upload failed: ${e.message}"
                    Log.e("al.MissionControlWidget", message)
                    ViewExtensions.showLongToast(this, message)
            })
    }

    private fun showUploadDialog() {
        slidingDialog.run {
            setDialogIcon(uploadIcon)
            setDialogTitle("Upload current mission?")
            setActionMessage("Slide to upload")
            setOnEventListener(object : SlidingDialog.OnEventListener {
                // The isChecked value is not read, so any slide event runs the upload and closes
                // the dialog.
                override fun onSlideChecked(dialog: DialogInterface?, isChecked: Boolean) {
                    uploadMission()
                    slidingDialog.dismiss()
                }
                override fun onCheckBoxChecked(dialog: DialogInterface?, isChecked: Boolean) {}
                override fun onCancelClick(dialog: DialogInterface?) {
                    slidingDialog.dismiss()
                }
            })
            show()
        }
    }

    private fun startMission() {

        model.startCurrentMission()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                        ViewExtensions.showShortToast(this,  "Mission started successfully!")
            }, { e ->
                        ViewExtensions.showLongToast(this, "Mission start failed: ${e.message}")
            })
    }

    private fun showStartDialog() {
        slidingDialog.run {
            setDialogIcon(startIcon)
            setDialogTitle("Start mission?")
            setActionMessage("Slide to start")
            setOnEventListener(object : SlidingDialog.OnEventListener {
                override fun onSlideChecked(dialog: DialogInterface?, isChecked: Boolean) {
                    startMission()
                    slidingDialog.dismiss()
                }
                override fun onCheckBoxChecked(dialog: DialogInterface?, isChecked: Boolean) {}
                override fun onCancelClick(dialog: DialogInterface?) {
                    slidingDialog.dismiss()
                }
            })
            show()
        }
    }

    private fun stopMission() {

        // The stop action pauses the mission. Once the plan reports EXECUTION_PAUSED,
        // applyWidgetState shows startIcon, and the next click opens the start dialog.
        model.pauseCurrentMission()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                        ViewExtensions.showShortToast(this, "Mission stopped successfully!")
            }, { e ->
                        ViewExtensions.showLongToast(this, "Mission stop failed: ${e.message}")
            })
    }

    private fun showStopDialog() {
        slidingDialog.run {
            setDialogIcon(stopIcon)
            setDialogTitle("Stop mission?")
            setActionMessage("Slide to stop")
            setOnEventListener(object : SlidingDialog.OnEventListener {
                override fun onSlideChecked(dialog: DialogInterface?, isChecked: Boolean) {
                    stopMission()
                    slidingDialog.dismiss()
                }
                override fun onCheckBoxChecked(dialog: DialogInterface?, isChecked: Boolean) {}
                override fun onCancelClick(dialog: DialogInterface?) {
                    slidingDialog.dismiss()
                }
            })
            show()
        }
    }

    private fun handleButtonClick(state: IconButtonWidget.UIState) {
        val imageView = foregroundImageView
        // The action is chosen by which of the three stored icon objects the button shows at the
        // moment; if it shows none of them, the click does nothing.
        val drawable = ViewExtensions.getImageDrawable(imageView)
        if (drawable == uploadIcon) {
            showUploadDialog()
        } else if (drawable == startIcon) {
            showStartDialog()
        } else if (drawable == stopIcon) {
            showStopDialog()
        }
    }
}
