/*
 * Exercises main screen interactions: swapping the video feed with the map, swapping the primary
 * and secondary feeds, top bar indicators opening their panels, the settings pane tabs, saving RTK
 * settings, and the double back exit. Each test opens a MainScreen inside use. Resize animations
 * are ended by hand through finishAnimation. showTab measures and lays out the icon list itself,
 * so a view holder exists for the tapped position. The RTK test saves settings on one screen and
 * reads them back on a fresh one.
 */
package com.lordera.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Transformation
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dji.mapkit.core.models.DJILatLng
import com.lordera.airhud.dji.m2.R
import com.lordera.video.FlagLiveDataHolder
import dji.sdk.camera.Camera
import dji.sdk.sdkmanager.AircraftDriver
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.util.SettingDefinitions.VideoSource
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** Runs a view's resize animation to its end. */
    private fun View.finishAnimation() {
        val animation = animation!!
        // The first call, at time 1000, fixes the animation's start. The second, 300 ms later,
        // applies the final state provided the animation lasts no longer than that.
        animation.getTransformation(1000, Transformation())
        animation.getTransformation(1000 + 300, Transformation())
    }

    @Test
    fun fpvAndMapSwapOnTaps() = MainScreen().use { screen ->
        val activity = screen.activity
        val root = activity.findViewById<ViewGroup>(R.id.root_view)
        // At start the video widget is the root's first child, so it is drawn beneath everything
        // else as the full-size view.
        assertEquals(0, root.indexOfChild(activity.fpvOverrideWidget))
        // A map tap swaps the views: the video widget moves above the map, the map takes the
        // screen width, the video widget shrinks to the mini map size with its bottom margin, and
        // its touch interaction turns off.
        activity.mapWidget.map.click(DJILatLng(1.0, 2.0, 0.0))
        assertTrue(root.indexOfChild(activity.fpvOverrideWidget) > root.indexOfChild(activity.mapWidget))
        activity.mapWidget.finishAnimation()
        activity.fpvOverrideWidget.finishAnimation()
        assertEquals(activity.screenWidth, activity.mapWidget.layoutParams.width)
        assertEquals(activity.miniMapWidth, activity.fpvOverrideWidget.layoutParams.width)
        assertEquals(activity.miniMapMargin, (activity.fpvOverrideWidget.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        assertFalse(activity.fpvInteractionWidget.isInteractionEnabled)

        // A second map tap, with the map already main, leaves the map as main.
        activity.mapWidget.map.click(DJILatLng(1.0, 2.0, 0.0))
        assertFalse(activity.isFpvMain)
        // Tapping the small video widget brings it back to index 0, filling the screen height with
        // interaction on again. A further tap keeps it as main.
        activity.fpvOverrideWidget.performClick()
        assertTrue(activity.isFpvMain)
        assertEquals(0, root.indexOfChild(activity.fpvOverrideWidget))
        activity.fpvOverrideWidget.finishAnimation()
        screen.idle()
        assertEquals(activity.screenHeight, activity.fpvOverrideWidget.layoutParams.height)
        assertTrue(activity.fpvInteractionWidget.isInteractionEnabled)
        activity.fpvOverrideWidget.performClick()
        screen.idle()
        assertTrue(activity.isFpvMain)
    }

    @Test
    fun videoFeedsSwapAndTheSecondaryHidesWithoutACamera() {
        val published = mutableListOf<Boolean>()
        // Every flag the holder publishes is collected across both screens below.
        FlagLiveDataHolder.getInstance().observeForever { published += it }
        // With a single camera the secondary feed widget ends up hidden.
        MainScreen { AircraftDriver.setCameras(Camera(0, "Zenmuse X7", false)) }.use { screen ->
            screen.await { screen.activity.secondaryFPVOverrideWidget.visibility == View.GONE }
        }
        MainScreen { AircraftDriver.setCameras(Camera(0, "Zenmuse X7", false), Camera(1, "Zenmuse XT2", true)) }.use { screen ->
            val main = screen.activity.fpvOverrideWidget
            val secondary = screen.activity.secondaryFPVOverrideWidget
            // Tapping the secondary widget swaps the sources, so main shows the second camera by
            // name and the holder's last published flag is true.
            secondary.performClick()
            screen.idle()
            assertEquals(VideoSource.SECONDARY, main.videoSource)
            assertEquals(VideoSource.PRIMARY, secondary.videoSource)
            assertEquals("Zenmuse XT2", main.cameraName.blockingFirst())
            assertEquals(true, published.last())
            assertEquals(View.VISIBLE, secondary.visibility)
        }
    }

    @Test
    fun indicatorsOpenTheirPanels() = MainScreen().use { screen ->
        val activity = screen.activity
        val topBar = activity.findViewById<dji.ux.beta.core.panel.topbar.TopBarPanelWidget>(R.id.panel_top_bar)
        // System status opens its list panel, and that panel's Close view hides it again once the
        // looper runs.
        topBar.systemStatusWidget.performClick()
        assertEquals(View.VISIBLE, activity.systemStatusListPanelWidget.visibility)
        val close = activity.systemStatusListPanelWidget.findViewsWithText("Close").single()
        close.performClick()
        screen.await { activity.systemStatusListPanelWidget.visibility == View.GONE }

        // The GPS signal and simulator indicators open panels that exclude each other, and opening
        // either one closes the other.
        topBar.gpsSignalWidget.performClick()
        screen.idle()
        assertEquals(View.VISIBLE, activity.rtkWidget.visibility)
        topBar.simulatorIndicatorWidget.performClick()
        screen.await { activity.rtkWidget.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.simulatorControlWidget.visibility)
        topBar.gpsSignalWidget.performClick()
        screen.await { activity.simulatorControlWidget.visibility == View.GONE }

        // The advanced camera settings panel and the exposure panel also exclude each other.
        activity.cameraControlsWidget.cameraSettingsMenuIndicatorWidget.performClick()
        assertEquals(View.VISIBLE, activity.cameraSettingAdvancedPanel.visibility)
        activity.cameraControlsWidget.exposureSettingsIndicatorWidget.performClick()
        assertEquals(View.VISIBLE, activity.cameraSettingExposurePanel.visibility)
        assertEquals(View.GONE, activity.cameraSettingAdvancedPanel.visibility)
    }

    private fun View.findViewsWithText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    private fun MainScreen.showTab(position: Int) {
        val icons = activity.generalSettingsIconList
        // Without a measure and layout the list may have no bound holders, and the !! below would
        // throw.
        icons.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        icons.layout(0, 0, 48, 400)
        icons.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun settingsPaneOpensAndSwitchesBetweenActionsAndRtk() = MainScreen().use { screen ->
        val pane = screen.activity.generalSettingsContainer
        screen.activity.actionMenuOpenWidget.performClick()
        screen.await { pane.visibility == View.VISIBLE }
        assertNotNull(pane.findViewById(R.id.widget_license))
        screen.showTab(1)
        assertNotNull(pane.findViewById(R.id.rtkAddressInput))
        assertNull(pane.findViewById(R.id.widget_license))
        screen.showTab(0)
        assertNotNull(pane.findViewById(R.id.widget_license))
        screen.showTab(1)
        // After the RTK tab has been shown twice, exactly one rtk.network listener remains, so
        // switching away drops the earlier view's callback.
        assertEquals(1, AircraftDriver.listeners("rtk.network").size) // the RTK status callback of the shown view only
        screen.showTab(0)
        // The same widget that opened the pane closes it.
        screen.activity.actionMenuOpenWidget.performClick()
        assertTrue(screen.await { pane.visibility == View.GONE })
    }

    @Test
    fun rtkSettingsAreSavedUsedAndShownAgain() {
        MainScreen().use { screen ->
            screen.showTab(1)
            val pane = screen.activity.generalSettingsContainer
            fun field(id: Int) = pane.findViewById<EditText>(id)
            field(R.id.rtkAddressInput).setText("ntrip.local")
            // x21 is not a number, so this save stores nothing and sets no custom network settings
            // on the SDK.
            field(R.id.rtkPortInput).setText("x21")
            field(R.id.rtkMountpointInput).setText("MOUNT")
            pane.findViewById<Button>(R.id.rtkSaveButton).performClick()
            assertFalse(screen.activity.getPreferences(Context.MODE_PRIVATE).contains("rtkAddress"))
            assertNull(DJISDKManager.getInstance().rtkNetworkServiceProvider.customNetworkSettings)

            // With a numeric port plus a user and password the save succeeds, and the port is
            // stored as an Int.
            field(R.id.rtkPortInput).setText("2101")
            field(R.id.rtkUsernameInput).setText("user")
            field(R.id.rtkPasswordInput).setText("secret")
            pane.findViewById<Button>(R.id.rtkSaveButton).performClick()
            assertEquals("RTK settings saved", ShadowToast.getTextOfLatestToast())
            val prefs = screen.activity.getPreferences(Context.MODE_PRIVATE)
            assertEquals("ntrip.local", prefs.getString("rtkAddress", null))
            assertEquals(2101, prefs.getInt("rtkPort", 0))
            assertEquals("secret", prefs.getString("rtkPassword", null))
        }
        MainScreen(connect = false).use { screen ->
            val settings = DJISDKManager.getInstance().rtkNetworkServiceProvider.customNetworkSettings
            assertEquals("ntrip.local", settings.serverAddress)
            assertEquals(2101, settings.port)
            assertEquals("MOUNT", settings.mountPoint)
            screen.showTab(1)
            assertEquals("2101", screen.activity.generalSettingsContainer.findViewById<EditText>(R.id.rtkPortInput).text.toString())
            screen.activity.generalSettingsContainer.findViewById<Button>(R.id.rtkSaveButton).performClick() // no aircraft
            assertEquals("RTK settings saved", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() = MainScreen().use { screen ->
        val activity = screen.activity
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Advancing the looper 2100 ms lets the two-second window lapse, so the next back only
        // warns again and a back right after it finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
