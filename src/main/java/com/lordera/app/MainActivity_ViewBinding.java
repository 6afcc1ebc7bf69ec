/*
 * Binds MainActivity's widget fields to views in its layout, in ButterKnife's pattern. The
 * constructor looks up each required view by id and casts it to the expected widget type. It also
 * adds debounced click listeners to the two FPV widgets, which call target.onFPVClick and
 * target.onSecondaryFPVClick. unbind undoes all of this once by nulling the fields and removing
 * those listeners.
 */
package com.lordera.app;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordera.airhud.dji.m2.R;
import com.lordera.ui.widget.actionmenu.ActionMenuOpenWidget;
import com.lordera.ui.widget.fpvoverride.FPVOverrideWidget;
import com.lordera.ui.widget.generalsettings.GeneralSettingsContainer;
import com.lordera.ui.widget.waypointmap.WaypointMapWidget;

import dji.ux.beta.accessory.widget.rtk.RTKWidget;
import dji.ux.beta.cameracore.widget.cameracontrols.CameraControlsWidget;
import dji.ux.beta.cameracore.widget.fpvinteraction.FPVInteractionWidget;
import dji.ux.beta.core.panel.systemstatus.SystemStatusListPanelWidget;
import dji.ux.beta.core.widget.radar.RadarWidget;
import dji.ux.beta.map.widget.map.MapWidget;
import dji.ux.beta.training.widget.simulatorcontrol.SimulatorControlWidget;
import dji.ux.panel.CameraSettingAdvancedPanel;
import dji.ux.panel.CameraSettingExposurePanel;

public class MainActivity_ViewBinding implements Unbinder {

  /**
   * Set by the constructor and cleared by unbind; a null value means the bindings are already
   * cleared, so a second unbind throws.
   */
  public MainActivity target;
  /**
   * Kept only so unbind can remove the click listeners set on these two views.
   */
  public View fpvView;
  public View secondaryFpvView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must be set
    // first or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // Throws if no view has this id or if the view is not a RadarWidget; the quoted text names the
    // field in that error.
    target.radarWidget = Utils.findRequiredViewAsType( source, R.id.widget_radar, "field 'radarWidget'",
        RadarWidget.class);
    // Found as a plain View because it serves both a field and a click method; castView then
    // checks its type.
    View view = Utils.findRequiredView( source, R.id.widget_fpv,
        "field 'fpvOverrideWidget' and method 'onFPVClick'");
    target.fpvOverrideWidget = Utils.castView( view, R.id.widget_fpv,
        "field 'fpvOverrideWidget'", FPVOverrideWidget.class);
    fpvView = view;
    // The debouncing listener drops rapid repeat clicks before doClick forwards to the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onFPVClick();
      }
    });
    target.fpvInteractionWidget = Utils.findRequiredViewAsType(source, R.id.widget_fpv_interaction,
        "field 'fpvInteractionWidget'", FPVInteractionWidget.class);
    target.mapWidget = Utils.findRequiredViewAsType(source, R.id.widget_map, "field 'mapWidget'",
        MapWidget.class);
    // Reuses the local variable; the first FPV view is already held in fpvView.
    view = Utils.findRequiredView( source, R.id.widget_secondary_fpv,
        "field 'secondaryFPVOverrideWidget' and method 'onSecondaryFPVClick'");
    target.secondaryFPVOverrideWidget = Utils.castView( view, R.id.widget_secondary_fpv,
        "field 'secondaryFPVOverrideWidget'", FPVOverrideWidget.class);
    secondaryFpvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onSecondaryFPVClick();
      }
    });
    // This id comes from the DJI UX library's R, not the app's, so the layout must contain a view
    // with that library id.
    target.parentView = Utils.findRequiredViewAsType(source, dji.ux.R.id.root_view, "field 'parentView'",
        ConstraintLayout.class);
    target.systemStatusListPanelWidget = Utils.findRequiredViewAsType(source, R.id.widget_panel_system_status_list,
        "field 'systemStatusListPanelWidget'", SystemStatusListPanelWidget.class);
    target.rtkWidget = Utils.findRequiredViewAsType(source, R.id.widget_rtk, "field 'rtkWidget'",
        RTKWidget.class);
    target.simulatorControlWidget = Utils.findRequiredViewAsType(source, R.id.widget_simulator_control,
        "field 'simulatorControlWidget'", SimulatorControlWidget.class);
    target.actionMenuOpenWidget = Utils.findRequiredViewAsType(source, R.id.widget_action_menu_open,
        "field 'actionMenuOpenWidget'", ActionMenuOpenWidget.class);
    target.waypointMapWidget = Utils.findRequiredViewAsType(source, R.id.widget_waypoint_map, "field 'waypointMapWidget'",
        WaypointMapWidget.class);
    target.cameraControlsWidget = Utils.findRequiredViewAsType(source, R.id.widget_camera_controls,
        "field 'cameraControlsWidget'", CameraControlsWidget.class);
    target.cameraSettingAdvancedPanel = Utils.findRequiredViewAsType(source, R.id.widget_camera_settings_advanced_panel,
        "field 'cameraSettingAdvancedPanel'", CameraSettingAdvancedPanel.class);
    target.cameraSettingExposurePanel = Utils.findRequiredViewAsType(source, R.id.widget_camera_settings_exposure_panel,
        "field 'cameraSettingExposurePanel'", CameraSettingExposurePanel.class);
    target.generalSettingsIconList = Utils.findRequiredViewAsType(source, R.id.general_settings_icons_list,
        "field 'generalSettingsIconList'", RecyclerView.class);
    target.generalSettingsContainer = Utils.findRequiredViewAsType(source, R.id.general_settings_pane,
        "field 'generalSettingsContainer'", GeneralSettingsContainer.class);
  }

  /**
   * May run only once; the null check on target turns a second call into an IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Clearing the fields lets the activity drop its references to the bound views.
    target.radarWidget = null;
    target.fpvOverrideWidget = null;
    target.fpvInteractionWidget = null;
    target.mapWidget = null;
    target.secondaryFPVOverrideWidget = null;
    target.parentView = null;
    target.systemStatusListPanelWidget = null;
    target.rtkWidget = null;
    target.simulatorControlWidget = null;
    target.actionMenuOpenWidget = null;
    target.waypointMapWidget = null;
    target.cameraControlsWidget = null;
    target.cameraSettingAdvancedPanel = null;
    target.cameraSettingExposurePanel = null;
    target.generalSettingsIconList = null;
    target.generalSettingsContainer = null;

    // The anonymous listeners capture target, so they are removed here to end those references as
    // well.
    fpvView.setOnClickListener(null);
    fpvView = null;
    secondaryFpvView.setOnClickListener(null);
    secondaryFpvView = null;
  }
}
