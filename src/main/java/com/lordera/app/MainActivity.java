/*
 * Runs the main flight screen: it binds the layout's widgets, links their state callbacks to each
 * other, and swaps the full-screen video and the small map with a resize animation when either one
 * is tapped. onCreate does all setup once, in this order: layout, size values, view binding,
 * license checking, map, top-bar callbacks, settings pane, video and RTK network setup, and
 * finally the observers on the AirSkill and update buses. Rx subscriptions to widget state exist
 * only between onResume and onPause. Bus observers and delayed video swaps stay registered until
 * onDestroy removes them. Update events drive the dialogs: a found update opens an update dialog,
 * a started download opens a download dialog, and a completed download closes both and hands the
 * file to the package installer.
 */
package com.lordera.app;

import lordera.std.airhudio.AppAirhudIoChecker;
import lordera.std.airhudio.AutoUpdater;
import lordera.std.airhudio.DownloadStatus;
import lordera.std.airhudio.UpdateEvents;
import lordera.std.airhudio.UpdateInfo;
import lordera.std.license.LicenseCheckerKt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordera.DataServer;
import com.lordera.DataServerKt;
import com.lordera.airhud.dji.m2.R;
import com.lordera.controller.license.LicenseController;
import com.lordera.ui.widget.actionmenu.ActionMenuOpenWidget;
import com.lordera.ui.widget.fpvoverride.FPVOverrideWidget;
import com.lordera.ui.widget.generalsettings.GeneralSettingsActionsFragment;
import com.lordera.ui.widget.generalsettings.GeneralSettingsContainer;
import com.lordera.ui.widget.generalsettings.GeneralSettingsIconListAdapter;
import com.lordera.ui.widget.generalsettings.GeneralSettingsTab;
import com.lordera.ui.widget.generalsettings.RtkSettingsFragment;
import com.lordera.ui.widget.videomenu.ThermalToggleWidget;
import com.lordera.ui.widget.waypointmap.WaypointMapWidget;
import com.lordera.video.BooleanLiveDataHolder;
import com.lordera.video.FlagLiveDataHolder;
import com.dji.mapkit.core.maps.DJIMap;
import com.dji.mapkit.core.models.DJILatLng;

import dji.common.airlink.PhysicalSource;
import dji.common.error.DJIError;
import dji.common.flightcontroller.rtk.NetworkServiceSettings;
import dji.common.product.Model;
import dji.sdk.network.RTKNetworkServiceProvider;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.ux.beta.accessory.widget.rtk.RTKWidget;
import dji.ux.beta.cameracore.widget.cameracontrols.CameraControlsWidget;
import dji.ux.beta.cameracore.widget.fpvinteraction.FPVInteractionWidget;
import dji.ux.beta.core.communication.OnStateChangeCallback;
import dji.ux.beta.core.extension.ViewExtensions;
import dji.ux.beta.core.panel.systemstatus.SystemStatusListPanelWidget;
import dji.ux.beta.core.panel.topbar.TopBarPanelWidget;
import dji.ux.beta.core.util.SettingDefinitions;
import dji.ux.beta.core.widget.gpssignal.GPSSignalWidget;
import dji.ux.beta.core.widget.radar.RadarWidget;
import dji.ux.beta.core.widget.simulator.SimulatorIndicatorWidget;
import dji.ux.beta.core.widget.systemstatus.SystemStatusWidget;
import dji.ux.beta.map.widget.map.MapWidget;
import dji.ux.beta.training.widget.simulatorcontrol.SimulatorControlWidget;
import dji.ux.panel.CameraSettingAdvancedPanel;
import dji.ux.panel.CameraSettingExposurePanel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class MainActivity extends AppCompatActivity {
    /**
     * Tag for every Log call in this class; the install path logs with it.
     */
    public static final String LOG_TAG = "al.MainActivity";

    @BindView(R.id.widget_fpv)
    protected FPVOverrideWidget fpvOverrideWidget;

    @BindView(R.id.widget_secondary_fpv)
    protected FPVOverrideWidget secondaryFPVOverrideWidget;

    @BindView(R.id.widget_map)
    protected MapWidget mapWidget;

    @BindView(R.id.widget_waypoint_map)
    protected WaypointMapWidget waypointMapWidget;

    @BindView(R.id.widget_camera_controls)
    protected CameraControlsWidget cameraControlsWidget;

    @BindView(R.id.widget_panel_system_status_list)
    protected SystemStatusListPanelWidget systemStatusListPanelWidget;

    @BindView(R.id.widget_camera_settings_advanced_panel)
    protected CameraSettingAdvancedPanel cameraSettingAdvancedPanel;

    @BindView(R.id.widget_camera_settings_exposure_panel)
    protected CameraSettingExposurePanel cameraSettingExposurePanel;

    @BindView(R.id.widget_rtk)
    protected RTKWidget rtkWidget;

    @BindView(R.id.widget_radar)
    protected RadarWidget radarWidget;

    @BindView(R.id.widget_simulator_control)
    protected SimulatorControlWidget simulatorControlWidget;

    @BindView(R.id.widget_action_menu_open)
    protected ActionMenuOpenWidget actionMenuOpenWidget;

    @BindView(R.id.general_settings_icons_list)
    protected RecyclerView generalSettingsIconList;

    @BindView(R.id.general_settings_pane)
    protected GeneralSettingsContainer generalSettingsContainer;

    @BindView(R.id.widget_fpv_interaction)
    protected FPVInteractionWidget fpvInteractionWidget;

    @BindView(dji.ux.R.id.root_view)
    protected ConstraintLayout parentView;

    /**
     * True while the primary FPV widget fills the screen and the map is the small inset;
     * swapFpvAndMap reads and flips it so that a tap on the view that is already large does
     * nothing.
     */
    public boolean isFpvMain = true;
    /**
     * Set by the first BACK press and cleared 2000 ms later; a second press while it is set lets
     * the activity close.
     */
    public boolean exitPending = false;

    /**
     * Every update or download dialog this activity adds, so dismissDialogs can close them
     * together when a download completes or aborts.
     */
    public List<DialogFragment> dialogFragments = new ArrayList<>();

    /**
     * Inset size and margin in pixels, read once in onCreate from dimension resources; the cast to
     * int truncates the float pixel value.
     */
    public int miniMapHeight;
    public int miniMapWidth;
    public int miniMapMargin;

    /**
     * Full display size in pixels from DisplayMetrics; it is the size a view grows to in
     * animateViewSwap.
     */
    public int screenHeight;
    public int screenWidth;

    /**
     * Created fresh in each onResume and disposed in onPause, so widget state streams are only
     * handled while the screen is in the foreground.
     */
    public CompositeDisposable subscriptions;
    public GeneralSettingsActionsFragment actionsFragment;
    public RtkSettingsFragment rtkFragment;

    /**
     * Overlay and its detail text, toggled and filled by the AirSkill bus observers created in
     * onCreate.
     */
    public ConstraintLayout airskillOverlay;
    public TextView airskillDetailText;

    /**
     * Held in fields because they are registered with observeForever, which never removes them by
     * itself; onDestroy needs the same instances to unregister them.
     */
    public Observer<Boolean> overlayVisibilityObserver;
    public Observer<BluetoothDevice> deviceConnectedObserver;
    public Observer<Boolean> secondaryOverlayVisibilityObserver;
    public Observer<String> connectedNameObserver;
    public Observer<UpdateInfo> updateObserver;
    public Observer<DownloadStatus> downloadStatusObserver;

    /**
     * Download target for the update APK in the app's external files folder; AutoUpdater writes to
     * it and installUpdate reads it.
     */
    public File updateFile;
    public AutoUpdater autoUpdater;
    public static void onRtkStartError(DJIError djiError) {}

    public LicenseController licenseController;

    /**
     * Animates a view's width and height together from a start size to a target size over 300 ms
     * by rewriting its ConstraintLayout params on every frame.
     */
    public static class ViewResizeAnimation extends Animation {
        public static final int DURATION_MS = 300;
        public int targetHeight;
        public int targetWidth;
        public int startHeight;
        public int startWidth;
        public View animatedView;
        public int bottomMargin;

        /**
         * The view must sit inside a ConstraintLayout, because applyTransformation casts its
         * layout params to that type.
         */
        public ViewResizeAnimation(View view,
                                   int startWidth, int startHeight,
                                   int targetWidth, int targetHeight,
                                   int bottomMargin) {
            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;
            this.startHeight = startHeight;
            this.startWidth = startWidth;
            this.animatedView = view;
            this.bottomMargin = bottomMargin;

            setDuration(DURATION_MS);
        }

        /**
         * Interpolates each side linearly: for example, a start height of 200, a target of 1000
         * and a ratio of 0.25 give (1000 - 200) * 0.25 + 200 = 400.
         */
        @Override
        public void applyTransformation(float ratioCompleted, Transformation transformation) {
            int newHeight = (int) ((targetHeight - startHeight) * ratioCompleted + startHeight);
            int newWidth = (int) ((targetWidth - startWidth) * ratioCompleted + startWidth);

            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) animatedView.getLayoutParams();

            layoutParams.height = newHeight;
            layoutParams.width = newWidth;

            // The same value sets both the right and the bottom margin, so a shrinking inset sits
            // that far from the bottom-right corner, while a growing view passes 0 and fills the
            // screen edge to edge.
            layoutParams.rightMargin = bottomMargin;
            layoutParams.bottomMargin = bottomMargin;

            // Changing the params has no visible effect until a new layout pass runs, so this
            // request is needed on every frame.
            animatedView.requestLayout();
        }
    }

    /**
     * Ignores the emitted value; every emission only schedules one video swap 4000 ms later
     * through postVideoSwap.
     */
    public final Observer<Boolean> videoSourceChangedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean showingPrimary) {
            postVideoSwap(4000);
        }
    };

    /**
     * Keeps the advanced and exposure panels mutually exclusive. If the advanced panel is hidden,
     * it is shown and the exposure panel is hidden; if it is already shown, the advanced panel
     * itself is hidden.
     */
    private void toggleAdvancedPanel(Object stateIgnored) {
        View advancedPanelPendingHide = cameraSettingAdvancedPanel;

        if (cameraSettingAdvancedPanel.getVisibility() != View.VISIBLE) {
            cameraSettingAdvancedPanel.setVisibility(View.VISIBLE);
            advancedPanelPendingHide = cameraSettingExposurePanel;
        }

        advancedPanelPendingHide.setVisibility(View.GONE);
    }

    /**
     * Mirror of toggleAdvancedPanel with the roles swapped: it shows the exposure panel and hides
     * the advanced one, or hides the exposure panel if it was already visible.
     */
    private void toggleExposurePanel(Object closeIgnored) {
        View exposurePanelPendingHide = cameraSettingExposurePanel;

        if (cameraSettingExposurePanel.getVisibility() != View.VISIBLE) {
            cameraSettingExposurePanel.setVisibility(View.VISIBLE);
            exposurePanelPendingHide = cameraSettingAdvancedPanel;
        }

        exposurePanelPendingHide.setVisibility(View.GONE);
    }

    /**
     * Holds the swaps that postVideoSwap schedules, so onDestroy can drop those still pending.
     */
    private final Handler swapHandler = new Handler(Looper.getMainLooper());

    public void postVideoSwap(int timeInMills) {
        // Posting to the main looper runs the swap on the UI thread, whatever thread calls this.
        // Each call adds its own post, so three quick calls give three swaps; onDestroy removes
        // those not yet run.
        swapHandler.postDelayed(this::onSwapTimerFired, timeInMills);
    }

    /**
     * Posted by onBackPressed so that a second BACK press only counts within 2000 ms of the first.
     */
    private void resetExitPending() {
        exitPending = false;
    }

    /**
     * Hides the RTK and simulator widgets except the one passed in, so that at most one of them is
     * open at a time; passing null hides both.
     */
    public final void hideOtherWidgets(@Nullable View widgetToKeepVisible) {
        View[] widgetsToHide = new View[] { rtkWidget, simulatorControlWidget };

        for (View toHide : widgetsToHide) {
            // Compares by reference, so only the exact bound widget instance is spared.
            if (widgetToKeepVisible != toHide) {
                toHide.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Declared to throw Throwable to match the Rx consumer it is passed to in onResume; it hides
     * the panel only when the close stream emits true.
     */
    private void hideStatusPanel(Boolean done) throws Throwable {
        if (done) {
            ViewExtensions.hide(systemStatusListPanelWidget);
        }
    }

    /**
     * Only a VisibilityUpdated state that reports visible acts: it closes the simulator widget so
     * the RTK widget is the only one shown.
     */
    private void handleRtkState(RTKWidget.UIState uiState) throws Throwable {
        if (uiState instanceof RTKWidget.UIState.VisibilityUpdated) {
            if (((RTKWidget.UIState.VisibilityUpdated)uiState).isVisible()) {
                hideOtherWidgets(rtkWidget);
            }
        }
    }

    /**
     * Same rule as handleRtkState: a visible simulator widget closes the RTK widget.
     */
    private void handleSimulatorState(SimulatorControlWidget.UIState uiState) throws Throwable {
        if (uiState instanceof SimulatorControlWidget.UIState.VisibilityUpdated) {
            if (((SimulatorControlWidget.UIState.VisibilityUpdated)uiState).isVisible()) {
                hideOtherWidgets(simulatorControlWidget);
            }
        }
    }

    private void onSwapTimerFired() {
        cycleVideoSource();
    }

    /**
     * Maps a tab to its preloaded fragment; any other tab leaves toShow null, so
     * showSettingsFragment does nothing. The Unit return value lets the Kotlin adapter take this
     * method as a function.
     */
    private Unit onSettingsTabSelected(GeneralSettingsTab tab) {
        Fragment toShow = null;

        switch (tab) {
            case RTK:
                toShow = rtkFragment;
                break;

            case ACTIONS:
                toShow = actionsFragment;
                break;
        }

        showSettingsFragment(toShow);

        return Unit.INSTANCE;
    }

    /**
     * Taps on the map surface swap the views the same way a tap on the map widget would.
     */
    private void onMapClicked(DJILatLng unused) {
        swapFpvAndMap(mapWidget);
    }

    /**
     * Called back once the map is ready, because a click listener can only be set on a created
     * map.
     */
    private void bindMapClickListener(DJIMap djiMap) {
        djiMap.setOnMapClickListener(this::onMapClicked);
    }

    /**
     * Acts only when the tapped view is currently the inset: a tap on the FPV widget while the map
     * is large, or on the map while FPV is large. Any other tap is ignored.
     */
    public final void swapFpvAndMap(View clickedView) {
        if (clickedView == fpvOverrideWidget && !isFpvMain) {
            // Moving the FPV widget to child index 0 draws it below everything else, so the
            // shrinking map stays on top of it.
            parentView.removeView(fpvOverrideWidget);
            parentView.addView(fpvOverrideWidget, 0);

            animateViewSwap(fpvOverrideWidget, mapWidget);

            // Enable interaction in FPV
            fpvInteractionWidget.setInteractionEnabled(true);
            isFpvMain = true;
        } else if (clickedView == mapWidget && isFpvMain) {
            parentView.removeView(fpvOverrideWidget);
            // Moving the FPV widget just above the map in drawing order keeps the FPV inset
            // visible over the now full-screen map.
            parentView.addView(fpvOverrideWidget, parentView.indexOfChild(mapWidget) + 1);

            animateViewSwap(mapWidget, fpvOverrideWidget);

            // Disable interaction in FPV
            fpvInteractionWidget.setInteractionEnabled(false);
            isFpvMain = false;
        }
    }

    /**
     * Both animations start at once and use the same 300 ms duration, so one view grows from inset
     * size to full screen while the other shrinks to the inset with its corner margin.
     */
    public final void animateViewSwap(View viewToGrow, View viewToShrink) {
        ViewResizeAnimation growAnim =
                new ViewResizeAnimation(viewToGrow,
                        miniMapWidth, miniMapHeight, screenWidth, screenHeight, 0);
        viewToGrow.startAnimation(growAnim);

        ViewResizeAnimation shrinkAnim =
                new ViewResizeAnimation(viewToShrink,
                        screenWidth, screenHeight, miniMapWidth, miniMapHeight, miniMapMargin);
        viewToShrink.startAnimation(shrinkAnim);
    }

    public final void cycleVideoSource() {
        if (fpvOverrideWidget.getVideoSource() == SettingDefinitions.VideoSource.PRIMARY) {
            fpvOverrideWidget.setVideoSource(SettingDefinitions.VideoSource.PRIMARY);
            secondaryFPVOverrideWidget.setVideoSource(SettingDefinitions.VideoSource.SECONDARY);
        } else {
            fpvOverrideWidget.setVideoSource(SettingDefinitions.VideoSource.SECONDARY);
            secondaryFPVOverrideWidget.setVideoSource(SettingDefinitions.VideoSource.PRIMARY);
        }
    }

    /**
     * Passes six models and six range values in matching order; the values are handed to the radar
     * widget unchanged.
     */
    public final void configureRadarRanges() {
        // Configure warning level ranges for the Matrice 200 family
        radarWidget.setWarningLevelRanges(
                new Model[] {Model.MATRICE_200, Model.MATRICE_210,
                        Model.MATRICE_210_RTK, Model.MATRICE_200_V2,
                        Model.MATRICE_210_V2, Model.MATRICE_210_RTK_V2},
                new float[] {70f, 30f, 20f, 12f, 6f, 3f});
    }

    /**
     * Replace removes whatever fragments the content pane holds and adds this one; a null argument
     * leaves the pane unchanged.
     */
    public final void showSettingsFragment(Fragment toShow) {
        if (toShow != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.general_settings_content_pane, toShow)
                    .commit();
        }
    }

    /**
     * The dialog is not cancelable, so it can only close from inside itself or through
     * dismissDialogs.
     */
    public final void showAutoUpdateDialog(UpdateInfo update) {
        DialogFragment fragment =
                new AutoUpdateDialog(update);

        fragment.setCancelable(false);
        // An update can be found while the activity is stopped and its state saved; the dialog is
        // added anyway and shows when the user comes back.
        getSupportFragmentManager().beginTransaction().add(fragment, "AutoUpdate").commitAllowingStateLoss();

        // Tracked so that a later Completed or Aborted download status can dismiss it.
        dialogFragments.add(fragment);
    }

    /**
     * Unlike the update dialog, this uses show(), which commits normally, and it is tracked the
     * same way for dismissDialogs.
     */
    public final void showDownloadDialog() {
        DialogFragment fragment = new DownloadDialog();

        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "DownLoad");

        dialogFragments.add(fragment);
    }

    /**
     * Swaps the feeds between the two FPV widgets, using the secondary widget's current source to
     * decide the direction.
     */
    public final void toggleVideoSources() {
        SettingDefinitions.VideoSource newPrimarySource;
        SettingDefinitions.VideoSource newSecondarySource;

        // The flag is published before the swap, so it describes the state the user tapped away
        // from.
        boolean mainSourcePrimary =
                fpvOverrideWidget.getVideoSource() == SettingDefinitions.VideoSource.PRIMARY;
        // Report whether the main view currently shows the primary feed
        FlagLiveDataHolder.publish(mainSourcePrimary);

        // If the secondary widget shows SECONDARY, the main widget gets SECONDARY and the
        // secondary gets PRIMARY; in every other case both are reset to main PRIMARY and secondary
        // SECONDARY.
        if (secondaryFPVOverrideWidget.getVideoSource() == SettingDefinitions.VideoSource.SECONDARY) {
            newPrimarySource = SettingDefinitions.VideoSource.SECONDARY;
            newSecondarySource = SettingDefinitions.VideoSource.PRIMARY;
        } else {
            newPrimarySource = SettingDefinitions.VideoSource.PRIMARY;
            newSecondarySource = SettingDefinitions.VideoSource.SECONDARY;
        }

        fpvOverrideWidget.setVideoSource(newPrimarySource);
        secondaryFPVOverrideWidget.setVideoSource(newSecondarySource);
    }

    /**
     * Hides the secondary FPV widget when the reported camera name equals the UNKNOWN physical
     * source's enum name, and shows it for any other name.
     */
    public final void updateSecondaryVisibility(String newCameraName) {
        int visibility = newCameraName.equals(PhysicalSource.UNKNOWN.name())
                ? View.GONE
                : View.VISIBLE;

        secondaryFPVOverrideWidget.setVisibility(visibility);
    }

    /**
     * Two BACK presses within 2000 ms close the activity; the first press only shows a toast and
     * arms exitPending.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;

            Toast toast = Toast.makeText(this,
                    "Please click BACK again to exit",
                    Toast.LENGTH_SHORT);
            toast.show();

            new Handler().postDelayed(this::resetExitPending, 2000);
        }
    }

    /**
     * Setup order matters: the layout must be set before ButterKnife binds fields, and binding
     * must come before any method that touches a bound widget, starting with configureRadarRanges.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main_layout);

        miniMapHeight = (int) getResources().getDimension(R.dimen.mini_map_height);
        miniMapWidth = (int) getResources().getDimension(R.dimen.mini_map_width);
        miniMapMargin = (int) getResources().getDimension(R.dimen.mini_map_margin);

        // Read once here, so the screen size used by the swap animation is not updated later.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        // Start the data server
        startService(DataServerKt.createStartIntent(
                getApplicationContext(),
                "YOUR_DATA_SERVER_KEY"));

        // Fills every @BindView field and attaches the @OnClick handlers; until this runs, those
        // fields are null.
        ButterKnife.bind(this);

        // The controller follows this activity's lifecycle as an observer, and the license checker
        // calls finishApp to close the app.
        licenseController = new LicenseController(this);
        getLifecycle().addObserver(licenseController);
        LicenseCheckerKt.startLicenseChecker(this, this::finishApp);

        configureRadarRanges();

        // The map click listener can only be attached in the ready callback, and onCreate must be
        // forwarded to the map widget with the saved state.
        mapWidget.initMapboxMap(
                "YOUR_MAPBOX_ACCESS_TOKEN",
                this::bindMapClickListener);
        mapWidget.getUserAccountLoginWidget().setVisibility(View.GONE);
        mapWidget.onCreate(savedInstanceState);

        TopBarPanelWidget topBar = findViewById(R.id.panel_top_bar);

        // Each top-bar child can be null, so each link is guarded. Each found view is cast to
        // OnStateChangeCallback, so a layout change that puts a different view type under these
        // ids would fail here.
        SystemStatusWidget statusWidget = topBar.getSystemStatusWidget();
        if (statusWidget != null) {
            statusWidget.setStateChangeCallback((OnStateChangeCallback) findViewById(R.id.widget_panel_system_status_list));
        }

        SimulatorIndicatorWidget simIndicator = topBar.getSimulatorIndicatorWidget();
        if (simIndicator != null) {
            simIndicator.setStateChangeCallback((OnStateChangeCallback) findViewById(R.id.widget_simulator_control));
        }

        GPSSignalWidget gpsSignal = topBar.getGPSSignalWidget();
        if (gpsSignal != null) {
            gpsSignal.setStateChangeCallback((OnStateChangeCallback) findViewById(R.id.widget_rtk));
        }

        // The two camera indicators drive the panel toggles, which keep the advanced and exposure
        // panels from being open together.
        cameraControlsWidget.getCameraSettingsMenuIndicatorWidget()
                .setStateChangeCallback(this::toggleAdvancedPanel);

        cameraControlsWidget.getExposureSettingsIndicatorWidget()
                .setStateChangeCallback(this::toggleExposurePanel);

        waypointMapWidget.setMapWidget(mapWidget);

        // The thermal toggle also shows and hides the camera menu with its video mode choice
        ((ThermalToggleWidget) findViewById(R.id.widget_thermal_toggle))
                .setStateChangeCallback(findViewById(R.id.widget_camera_menu_panel));

        // Must run after binding, because it uses the icon list, action menu and settings
        // container fields.
        setupSettingsPanel();

        // Schedule a video source swap whenever this LiveData emits.
        BooleanLiveDataHolder.getInstance().observe(this, videoSourceChangedObserver);

        // Reads saved network RTK settings and starts the network service once, at creation.
        configureRtkNetwork();

        airskillOverlay = findViewById(R.id.airskill_overlay);
        airskillDetailText = findViewById(R.id.airskill_overlay_detail);

        // This observer and secondaryOverlayVisibilityObserver both set the same overlay's
        // visibility, so whichever bus value arrives last decides it.
        overlayVisibilityObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isEnabled) {
                int visibility = isEnabled ? View.VISIBLE : View.GONE;
                airskillOverlay.setVisibility(visibility);

            }
        };

        // Shows the primary device's address, while connectedNameObserver shows the secondary
        // device's name; both write the same text view, so the latest update wins.
        deviceConnectedObserver = new Observer<BluetoothDevice>() {
            @Override
            public void onChanged(BluetoothDevice device) {

                String detailText =
                        "AirSkill active\nConnected to: " + device.getAddress();

                airskillDetailText.setText(detailText);
            }
        };

        secondaryOverlayVisibilityObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isEnabled) {
                int visibility = isEnabled ? View.VISIBLE : View.GONE;
                airskillOverlay.setVisibility(visibility);
            }
        };

        connectedNameObserver = new Observer<String>() {
            @Override
            public void onChanged(String deviceName) {
                String detailText =
                        "AirSkill active\nConnected to: " + deviceName;

                airskillDetailText.setText(detailText);
            }
        };

        lordera.std.messaging.AirSkillState.Companion messageBus =
                lordera.std.messaging.AirSkillState.Companion;

        // observeForever is not tied to this lifecycle and keeps firing after the activity stops;
        // onDestroy removes each of these four observers.
        messageBus.getDeviceConnected()
                .observeForever(overlayVisibilityObserver);

        messageBus.getConnectedDevice()
                .observeForever(deviceConnectedObserver);

        messageBus.getSecondaryConnected()
                .observeForever(secondaryOverlayVisibilityObserver);

        messageBus.getSecondaryDeviceName()
                .observeForever(connectedNameObserver);

        // Called here only for its side effect of creating the shared relayer with the application
        // context; onDestroy shuts it down.
        ControllerInputRelayer.getInstance(getApplicationContext());
        // Setup autoupdate stuff

        this.updateFile = new File(
                getExternalFilesDir(null),
                "update.apk");

        // Each update emission opens another dialog; LiveData also sends its current value to a
        // newly added observer, so an update already posted shows as soon as this is registered.
        updateObserver = new Observer<UpdateInfo>() {
            @Override
            public void onChanged(UpdateInfo update) {
                MainActivity.this.showAutoUpdateDialog(update);
            }
        };

        downloadStatusObserver = new Observer<lordera.std.airhudio.DownloadStatus>() {
            @Override
            public void onChanged(lordera.std.airhudio.DownloadStatus downloadStatus) {
                // Started opens the download dialog; Completed and Aborted both close every
                // tracked dialog, then either install the file or show a toast. Any other status
                // does nothing.
                switch (downloadStatus) {
                    case Started: MainActivity
                            .this
                            .showDownloadDialog();
                            break;

                    case Completed:
                        MainActivity.this.dismissDialogs();
                        MainActivity.this.installUpdate();
                        break;

                    case Aborted:
                        MainActivity.this.dismissDialogs();

                        Toast.makeText(
                                MainActivity.this.getApplicationContext(),
                                "Download aborted",
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        lordera.std.airhudio.UpdateEvents.Companion updateBus =
                lordera.std.airhudio.UpdateEvents.Companion;

        // Registered before the updater starts, so its first events already have observers.
        updateBus
                .getUpdateAvailable()
                .observeForever(updateObserver);

        updateBus
                .getDownloadStatus()
                .observeForever(downloadStatusObserver);


        // The checker is given a fixed label plus the build's version label; the updater downloads
        // into updateFile.
        this.autoUpdater = new AutoUpdater(
                this.updateFile,
                new AppAirhudIoChecker("M2", BuildInfo.versionLabel));

        this.autoUpdater.start();
    }

    /**
     * Dismisses with state loss allowed, so this also works after onSaveInstanceState, then
     * empties the list so the same dialog is never dismissed twice.
     */
    public void dismissDialogs() {
        for (DialogFragment fragment : dialogFragments) {
            fragment.dismissAllowingStateLoss();
        }

        dialogFragments.clear();
    }

    /**
     * Tears down in roughly the reverse of onCreate's setup and calls super last.
     */
    @Override
    public void onDestroy() {
        mapWidget.onDestroy();
        // Drops every swap postVideoSwap queued but not yet run, so none fires after the activity
        // is gone.
        swapHandler.removeCallbacksAndMessages(null);

        // Shutdown some services...
        stopService(new Intent(this, DataServer.class));
        LicenseCheckerKt.stopLicenseChecker();
        // This observer is lifecycle-bound, but it is removed explicitly here as well.
        BooleanLiveDataHolder.getInstance().removeObserver(this.videoSourceChangedObserver);
        ControllerInputRelayer.shutdown();

        lordera.std.messaging.AirSkillState.Companion messageBus =
                lordera.std.messaging.AirSkillState.Companion;

        // These must be the same instances that were passed to observeForever in onCreate, or they
        // stay registered.
        messageBus.getDeviceConnected()
                .removeObserver(overlayVisibilityObserver);

        messageBus.getConnectedDevice()
                .removeObserver(deviceConnectedObserver);

        messageBus.getSecondaryConnected()
                .removeObserver(secondaryOverlayVisibilityObserver);

        messageBus.getSecondaryDeviceName()
                .removeObserver(connectedNameObserver);

        UpdateEvents.Companion updateBus = UpdateEvents.Companion;

        updateBus
                .getUpdateAvailable()
                .removeObserver(updateObserver);

        updateBus
                .getDownloadStatus()
                .removeObserver(downloadStatusObserver);

        // Stops the updater started at the end of onCreate.
        this.autoUpdater.stop();

        super.onDestroy();
    }

    /**
     * A tap on the large FPV does nothing, and a tap on the FPV inset brings it back to full
     * screen.
     */
    @OnClick(R.id.widget_fpv)
    public void onFPVClick() {
        swapFpvAndMap(fpvOverrideWidget);
    }

    /**
     * Forwarded so the map widget can release memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapWidget.onLowMemory();
    }

    /**
     * Disposing ends all four widget streams; setting the field to null lets a pause without an
     * earlier resume pass the check.
     */
    @Override
    public void onPause() {
        if (subscriptions != null) {
            subscriptions.dispose();
            subscriptions = null;
        }

        mapWidget.onPause();
        super.onPause();
    }

    /**
     * Subscriptions are rebuilt on every resume, and each consumer runs on the main thread because
     * it changes views.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapWidget.onResume();

        // Each stream delivers through observeOn to the main thread before its handler touches
        // views.
        subscriptions = new CompositeDisposable();
        subscriptions.add(
                secondaryFPVOverrideWidget.getCameraName()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updateSecondaryVisibility));

        subscriptions.add(
                systemStatusListPanelWidget.closeButtonPressed()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::hideStatusPanel)
        );

        subscriptions.add(
                rtkWidget.getUIStateUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleRtkState));

        subscriptions.add(
                simulatorControlWidget.getUIStateUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleSimulatorState)
        );
    }

    /**
     * The map widget keeps its own state in the same bundle that onCreate later passes back to it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapWidget.onSaveInstanceState(outState);
    }

    /**
     * Tapping the secondary view swaps the feeds instead of the map and FPV layout.
     */
    @OnClick(R.id.widget_secondary_fpv)
    public void onSecondaryFPVClick() {
        toggleVideoSources();
    }

    /**
     * Both fragments are created once and added to the same content pane; showSettingsFragment
     * then replaces them with the actions fragment, and these transactions run in the order they
     * were committed.
     */
    public final void setupSettingsPanel() {
        // Create fragments to go in settings pane
        actionsFragment = GeneralSettingsActionsFragment.newInstance();
        rtkFragment = RtkSettingsFragment.newInstance();

        // Load them into the pane
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.general_settings_content_pane, rtkFragment)
                .add(R.id.general_settings_content_pane, actionsFragment)
                .commit();

        generalSettingsIconList.setLayoutManager(new LinearLayoutManager(this));

        showSettingsFragment(actionsFragment);

        GeneralSettingsIconListAdapter adapter =
                new GeneralSettingsIconListAdapter(this::onSettingsTabSelected);

        // The icon order must match the order of tabs the adapter reports, so the first icon maps
        // to actions and the second to RTK.
        ArrayList<Integer> iconIds = new ArrayList<>();
        iconIds.add(R.drawable.ic_action_list);
        iconIds.add(R.drawable.ic_rtk);

        adapter.setData(iconIds);
        generalSettingsIconList.setAdapter(adapter);

        // The action menu button opens and closes the settings container through its state
        // callback.
        actionMenuOpenWidget.setStateChangeCallback(generalSettingsContainer);
    }

    /**
     * Uses this activity's private preferences; a key that is missing gives an empty string or
     * port 0, and the service is started with those values anyway.
     */
    public final void configureRtkNetwork() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            NetworkServiceSettings settings = new NetworkServiceSettings.Builder()
                    .ip(prefs.getString("rtkAddress", ""))
                    .port(prefs.getInt("rtkPort", 0))
                    .mountPoint(prefs.getString("rtkMountpoint", ""))
                    .userName(prefs.getString("rtkUsername", ""))
                    .password(prefs.getString("rtkPassword", ""))
                    .build();

            RTKNetworkServiceProvider rtkProvider =
                    DJISDKManager.getInstance().getRTKNetworkServiceProvider();

            // The provider can be null, for example before the SDK has set it up; in that case
            // nothing is started and no retry is made.
            if (rtkProvider != null) {
                rtkProvider.setCustomNetworkSettings(settings);
                rtkProvider.startNetworkService(MainActivity::onRtkStartError);
            }
        }
    }

    /**
     * Closes the activity and removes its task from recents; it returns Unit because the license
     * checker takes it as a Kotlin function.
     */
    public Unit finishApp() {
        this.finishAndRemoveTask();

        return Unit.INSTANCE;
    }

    public void installUpdate() {

        // FileProvider only resolves this authority if it matches a provider declared for the app
        // and the file lies under one of its configured paths; otherwise getUriForFile throws.
        String authority = "com.lordera.airhud.dji.m2.fileprovider";

        Log.i(LOG_TAG, "Using authority: " + authority);

        Uri apkUrl = FileProvider.getUriForFile(
                this,
            authority,
            this.updateFile);

        Log.i(LOG_TAG, "Uri for file: " + apkUrl);

        // A content URI with the APK MIME type opens the system installer, and the read grant lets
        // the installer open the file through the provider.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(apkUrl, "application/vnd.android.package-archive");
        // The new-task flag starts the installer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // If no activity handles the intent, the exception is printed and the method carries on,
        // so the final log line is written either way.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "Intent complete");
    }
}
