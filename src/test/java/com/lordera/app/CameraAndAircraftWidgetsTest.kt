/*
 * Covers camera and aircraft widgets on the main screen and two models used without a screen. All
 * of them are fed by AircraftDriver values and checked through the actions the driver records. The
 * thermal toggle and the video mode list read and write the display mode on one lens key. The
 * toggle's label names the mode the next tap picks, and the length of the cycle depends on the
 * model and camera. The compass and home point tests check states and the action sent, and the
 * last test checks how connected cameras are assigned to the primary channel.
 */
package com.lordera.app

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.lordera.airhud.dji.m2.R
import com.lordera.ui.widget.calibratecompass.CalibrateCompassListItemWidget
import com.lordera.ui.widget.homelocation.HomeLocationModel
import com.lordera.ui.widget.homelocation.HomeLocationModel.HomeLocationState
import com.lordera.ui.widget.videomenu.ThermalToggleWidget
import dji.common.airlink.PhysicalSource
import dji.common.camera.CameraVideoStreamSource
import dji.common.camera.SettingsDefinitions.DisplayMode
import dji.common.product.Model
import dji.keysdk.AirLinkKey
import dji.keysdk.CameraKey
import dji.keysdk.FlightControllerKey
import dji.sdk.camera.Camera
import dji.sdk.camera.Lens
import dji.sdk.sdkmanager.AircraftDriver
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.utils.VideoSourcesAssignManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CameraAndAircraftWidgetsTest {
    /**
     * This one lens object supplies the display mode key for setup and for every later read, so
     * they all address the same value.
     */
    private val lens = Lens(0, 0, true)

    /**
     * The setup lambda runs before the screen opens, so the widgets first see a camera with a
     * lens, visual-only mode and the wide stream source.
     */
    private fun thermalAircraft(name: String = "Zenmuse XT2", model: Model = Model.MATRICE_210_RTK_V2) = MainScreen {
        AircraftDriver.setModel(model)
        AircraftDriver.setCameras(Camera(0, name, false, lens))
        AircraftDriver.setValue(lens.key(CameraKey.DISPLAY_MODE), DisplayMode.VISUAL_ONLY)
        AircraftDriver.setValue(Camera(0, name, false).key("CameraVideoStreamSource"), CameraVideoStreamSource.WIDE)
    }

    private val MainScreen.toggle get() = activity.findViewById<ThermalToggleWidget>(R.id.widget_thermal_toggle)
    private val MainScreen.label get() = toggle.findViewById<TextView>(R.id.thermal_toggle_text_view_menu).text.toString()

    /**
     * The test waits for both the aircraft's mode and the new label, since either may update after
     * the click returns.
     */
    private fun MainScreen.tapTo(mode: DisplayMode, nextLabel: String) {
        toggle.performClick()
        await { AircraftDriver.getValue(lens.key(CameraKey.DISPLAY_MODE)) == mode && label == nextLabel }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun thermalToggleCyclesTheVideoMode() = thermalAircraft().use { screen ->
        screen.await { screen.toggle.visibility == View.VISIBLE && screen.label == "Thermal" }
        assertEquals(28f, screen.toggle.labelTextSize) // the layout's 14sp at twice the density
        val menu = screen.activity.findViewById<View>(R.id.widget_camera_menu_panel)
        // From visual-only the label reads "Thermal". Each tap then moves from visual to thermal
        // to split view and back to visual, with the label naming the next step: "Split" in
        // thermal mode and "Visible" in split view.
        screen.tapTo(DisplayMode.THERMAL_ONLY, "Split")
        // The camera menu panel is hidden in thermal-only mode and shown again in split view.
        assertEquals(View.GONE, menu.visibility)
        screen.tapTo(DisplayMode.PIP, "Visible")
        assertEquals(View.VISIBLE, menu.visibility)
        screen.tapTo(DisplayMode.VISUAL_ONLY, "Thermal")
        // Once the aircraft disconnects, the toggle hides.
        AircraftDriver.disconnect()
        assertTrue(screen.await { screen.toggle.visibility == View.GONE })
    }

    @Test
    fun thermalToggleOnDualAndH20T() {
        // On this model the cycle has only two steps, so the label after thermal reads "Visible"
        // rather than "Split".
        thermalAircraft(model = Model.MAVIC_2_ENTERPRISE_DUAL).use { screen ->
            screen.await { screen.label == "Thermal" }
            screen.tapTo(DisplayMode.THERMAL_ONLY, "Visible")
            screen.tapTo(DisplayMode.VISUAL_ONLY, "Thermal")
        }
        // With this camera name, a tap switches the stream source to infrared thermal, and the
        // lens then reports thermal-only mode.
        thermalAircraft(name = Camera.DisplayNameZenmuseH20T).use { screen ->
            screen.await { screen.label == "Thermal" }
            screen.toggle.performClick()
            screen.await { AircraftDriver.getValue(Camera(0, "", false).key("CameraVideoStreamSource")) == CameraVideoStreamSource.INFRARED_THERMAL }
            assertEquals(DisplayMode.THERMAL_ONLY, AircraftDriver.getValue(lens.key(CameraKey.DISPLAY_MODE)))
        }
        // This camera has no lens set and no display mode. The 1.2 s sleep gives late updates time
        // to arrive before the test checks that the toggle stayed gone.
        MainScreen { AircraftDriver.setCameras(Camera(0, "Zenmuse X7", false)) }.use { screen ->
            Thread.sleep(1200)
            assertTrue(screen.await { screen.toggle.visibility == View.GONE })
        }
    }

    @Test
    fun videoModeListItemSetsTheMode() = thermalAircraft().use { screen ->
        val panel = screen.activity.findViewById<View>(R.id.widget_camera_menu_panel)
        // Collects views with matching text and keeps the radio buttons; single throws unless
        // exactly one is found.
        fun option(text: String) = ArrayList<View>().also { panel.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .filterIsInstance<RadioButton>().single()
        // The options are disabled without a connected aircraft, as the end of this test shows, so
        // the first click waits until Thermal is enabled.
        screen.await { option("Thermal").isEnabled }
        option("Thermal").performClick()
        screen.await { AircraftDriver.getValue(lens.key(CameraKey.DISPLAY_MODE)) == DisplayMode.THERMAL_ONLY }
        option("Visible").performClick()
        screen.await { AircraftDriver.getValue(lens.key(CameraKey.DISPLAY_MODE)) == DisplayMode.VISUAL_ONLY }
        AircraftDriver.disconnect()
        assertTrue(screen.await { !option("Thermal").isEnabled })
    }

    @Test
    fun compassStateAndCalibration() = MainScreen().use { screen ->
        val compass = screen.activity.findViewById<CalibrateCompassListItemWidget>(R.id.widget_calibrate_compass)
        val hasError = FlightControllerKey.create(FlightControllerKey.COMPASS_HAS_ERROR)
        // A compass error turns the label to "Abnormal" in the red color, and clearing it brings
        // back "Normal".
        AircraftDriver.setValue(hasError, true)
        screen.await { compass.listItemLabel == "Abnormal" }
        assertEquals(screen.activity.getColor(R.color.uxsdk_red), compass.listItemLabelTextColor)
        AircraftDriver.setValue(hasError, false)
        screen.await { compass.listItemLabel == "Normal" }
        screen.buttonOf(compass).performClick()
        // actions() records each performed action with its key first, and this click must record
        // the calibration start.
        assertEquals("StartCompassCalibration", (AircraftDriver.actions().last()[0] as FlightControllerKey).param)
        AircraftDriver.disconnect()
        screen.await { !compass.isEnabled }
        // After the disconnect the widget is disabled, so the count of recorded actions stays at
        // 1.
        screen.buttonOf(compass).performClick() // no aircraft: nothing to calibrate
        assertEquals(1, AircraftDriver.actions().size)
    }

    @Test
    fun homePointIsSetAtTheAircraft() {
        // This test uses the model without a screen, so the driver is reset and connected by hand
        // and reset again at the end.
        AircraftDriver.reset()
        AircraftDriver.registerAndConnect(RuntimeEnvironment.getApplication())
        val model = HomeLocationModel(DJISDKModel.getInstance(), ObservableInMemoryKeyedStore.getInstance())
        // test() subscribes a recording observer before setup, so states.values() holds every
        // emitted state in order.
        val states = model.getHomeLocationStateFlowable().test()
        model.setup()
        AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.IS_HOME_LOCATION_SET), true)
        AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.IS_FLYING), true)
        // With the home point set and the aircraft flying, the state is
        // ProductConnectedState(true, true).
        assertEquals(HomeLocationState.ProductConnectedState(true, true), states.values().last())
        // blockingAwait waits for the action to complete, so the last recorded action is the
        // set-home command.
        model.setHomeLocationUsingAircraft().blockingAwait()
        assertEquals(FlightControllerKey.HOME_LOCATION_USING_CURRENT_AIRCRAFT_LOCATION, (AircraftDriver.actions().last()[0] as FlightControllerKey).param)
        AircraftDriver.disconnect()
        // The disconnect alone, before cleanup, brings the model to the disconnected state.
        assertEquals(HomeLocationState.ProductDisconnectedState, states.values().last())
        model.cleanup()
        AircraftDriver.reset()
    }

    @Test
    fun videoSourcesAreAssignedToTheChannels() {
        AircraftDriver.reset()
        // Cameras at indexes 1 and 4 must be assigned in that order, as RIGHT_CAM then TOP_CAM, in
        // one call for the primary channel.
        AircraftDriver.setCameras(Camera(1, "right", false), Camera(4, "top", false))
        AircraftDriver.registerAndConnect(RuntimeEnvironment.getApplication())
        var notified = 0
        VideoSourcesAssignManager.getInstance().addListener { notified++ }
        VideoSourcesAssignManager.getInstance().dealUpdateSources()
        // Each recorded action is a key and its arguments, taken apart here.
        val (key, arguments) = AircraftDriver.actions().last()
        assertEquals(AirLinkKey.ASSIGN_SOURCE_TO_PRIMARY_CHANNEL, (key as AirLinkKey).param)
        assertArrayEquals(arrayOf(PhysicalSource.RIGHT_CAM, PhysicalSource.TOP_CAM), arguments as Array<*>)
        // A single update must notify the listener exactly once.
        assertEquals(1, notified)
        AircraftDriver.reset()
    }
}
