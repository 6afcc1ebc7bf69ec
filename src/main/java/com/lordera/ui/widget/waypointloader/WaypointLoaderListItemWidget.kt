/*
 * Shows a list-item row with a button that opens a file chooser for .kml and .csv files, and a
 * label naming the loaded mission. A chosen file goes to the model, which parses it and publishes
 * a mission event. The widget follows those events on the main thread to update its label and
 * enabled state. The model is set up when the view attaches and cleaned up when it detaches,
 * except in edit mode. The last chosen path is kept in shared preferences and used as the next
 * chooser's start.
 */
package com.lordera.ui.widget.waypointloader

import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.util.AttributeSet
import android.util.Log

import androidx.core.content.edit

import com.lordera.airhud.dji.m2.R
import com.lordera.mission.ExecutableMission
import com.lordera.mission.GeometryMission
import com.lordera.mission.MissionEvent
import com.lordera.mission.NoMission
import com.lordera.ui.widget.waypointloader.WaypointLoaderConstants.LAST_FOLDER_KEY
import com.lordera.ui.widget.waypointloader.WaypointLoaderConstants.LOG_TAG
import com.lordera.ui.widget.waypointloader.WaypointLoaderConstants.PREFS_NAME

import dji.common.mission.waypoint.WaypointMissionState
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetSizeDescription
import dji.ux.beta.core.base.panel.listitem.ListItemLabelButtonWidget
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.extension.getDrawable
import dji.ux.beta.core.extension.showLongToast

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.io.File

import kotlinx.coroutines.Job

import com.obsez.android.lib.filechooser.ChooserDialog

/**
 * List item widget that lets the user pick a waypoint file (KML or Litchi CSV)
 * and shows the currently loaded mission.
 */
class WaypointLoaderListItemWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    ListItemLabelButtonWidget<Any>(
        context, attrs, defStyleAttr, ListItemLabelButtonWidget.WidgetType.LABEL_BUTTON, 0
    ) {
    /**
     * Created on first access, using the shared SDK model and keyed store instances.
     */
    private val widgetModel by lazy {
        WaypointLoaderModel(
            DJISDKModel.getInstance(), ObservableInMemoryKeyedStore.getInstance()
        )
    }

    private val sizeDescription: WidgetSizeDescription =
        WidgetSizeDescription(
            WidgetSizeDescription.SizeType.OTHER,
            WidgetSizeDescription.Dimension.EXPAND,
            WidgetSizeDescription.Dimension.WRAP
        )

    override fun getWidgetSizeDescription(): WidgetSizeDescription {
        return sizeDescription
    }

    override fun getIdealDimensionRatioString(): String? {
        return null
    }

    init {
        setListItemTitleIcon(getDrawable(R.drawable.app_icons8_mission))
        setListItemTitle("Mission waypoints")
        setListItemButtonText("Select file")
        setListItemLabel("No mission")
    }

    /**
     * Read again each time the chooser opens; with no saved value it falls back to the external
     * storage root path.
     */
    private val defaultMissionFolder: String
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(LAST_FOLDER_KEY, null)
            ?: Environment.getExternalStorageDirectory().absolutePath

    private fun setDefaultMissionFolder(folder: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            putString(LAST_FOLDER_KEY, folder)
        }
    }

    /**
     * Saves the chosen file's full path, not dir, as the next chooser start, then parses the file.
     * On success the load is only logged, because the label changes through the model's state
     * stream. Any error is logged and shown as a long toast, and observing on the main thread lets
     * that toast run on the UI thread.
     */
    fun onFileSelected(dir: String, file: File) {
        Log.d(LOG_TAG, "Got $dir $file")
        setDefaultMissionFolder(file.path)
        widgetModel.loadWaypointFile(file).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { Log.d(LOG_TAG, "Geometry from file created") }
        ) { throwable ->
            Log.e(
                LOG_TAG, "Geometry creation failed: $throwable"
            )
            showLongToast(throwable.toString())
        }
    }

    /**
     * Opens a chooser at the saved path that lists only kml and csv files. A pick goes to
     * onFileSelected, and cancel just closes the dialog.
     */
    fun showFilePicker() {
        ChooserDialog(context)
            .withStartFile(defaultMissionFolder)
            .withFilter(false, false, "kml", "csv")
            .withStringResources("Select file (KMS or Litchi CSV)", "Ok", "Cancel")
            .withChosenListener { dir, file -> onFileSelected(dir, file) }
            .withOnCancelListener(DialogInterface::cancel)
            .build()
            .show()
    }

    private var job: Job? = null

    /**
     * Subscribes to the model's mission events on the main thread; addReaction registers the
     * subscription with the base widget.
     */
    override fun reactToModelChanges() {
        addReaction(widgetModel.stateFlowable.observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateForState(it) })
    }

    /**
     * NoMission and GeometryMission set the label and fall through to re-enable the row.
     * ExecutableMission leaves the label as it is and only changes the enabled state.
     */
    private fun updateForState(state: MissionEvent) {
        when (state) {
            is NoMission -> {
                setListItemLabel("No mission")
            }

            is GeometryMission -> {
                setListItemLabel(state.name)
            }

            is ExecutableMission -> {
                val missionState = state.missionPlan.state
                // For example, EXECUTION_PAUSED counts as executing, so the row stays disabled
                // while a mission is running or paused.
                val isExecuting =
                    missionState == WaypointMissionState.EXECUTING || missionState == WaypointMissionState.EXECUTION_PAUSED
                setEnabled(
                    !isExecuting
                )
                // Returns early so the setEnabled(true) below does not undo the disabled state.
                return
            }
        }
        setEnabled(true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Skipped in edit mode so a layout preview does not set up the model.
        if (!isInEditMode) {
            widgetModel.setup()
        }
    }

    override fun onButtonClick() {
        showFilePicker()
    }

    override fun onDetachedFromWindow() {
        job?.cancel()
        // Mirrors onAttachedToWindow: the model is cleaned up only outside edit mode, where it was
        // set up.
        if (!isInEditMode) {
            widgetModel.cleanup()
        }
        super.onDetachedFromWindow()
    }
}
