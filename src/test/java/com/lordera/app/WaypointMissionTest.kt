/*
 * Drives the waypoint loader and the mission control widget of the main screen under Robolectric.
 * Mission files are written into a temporary folder, and that folder is stored in shared
 * preferences as the loader's last folder. chooseFile then opens the loader's list dialog and
 * clicks the entry with the given name. Each test waits on the screen for the label, map content,
 * toast or keyed-store value that the choice should produce. The first test covers drawing and the
 * toasts for unparsable or vanished files. The second uploads, starts and stops a planned mission
 * against a data server harness, following each step in both the widget icon and the telemetry the
 * harness receives.
 */
package com.lordera.app

import android.content.Context
import android.view.View
import android.widget.Switch
import com.dji.mapkit.core.maps.DJIMap
import com.lordera.DataServerHarness
import com.lordera.airhud.dji.m2.R
import com.lordera.event.missionStateChangeKey
import com.lordera.messages.mission.Mission
import com.lordera.mission.ExecutableMission
import com.lordera.mission.FinishedMission
import com.lordera.mission.PlannedMission
import com.lordera.ui.widget.missioncontrol.MissionControlWidget
import com.lordera.ui.widget.waypointloader.WaypointLoaderConstants
import com.lordera.ui.widget.waypointloader.WaypointLoaderListItemWidget
import com.mapbox.mapboxsdk.maps.MapboxMap
import dji.common.mission.waypoint.WaypointActionType
import dji.common.mission.waypoint.WaypointMissionState
import dji.keysdk.FlightControllerKey
import dji.sdk.sdkmanager.AircraftDriver
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WaypointMissionTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own folder and does
     * not see the other test's files.
     */
    private val folder: File = Files.createTempDirectory("missions").toFile()

    /**
     * KML lists longitude,latitude,altitude triples, so the route has three points and its largest
     * latitude is 59.001, the value the camera bounds assertion expects.
     */
    private val kml = """<?xml version="1.0" encoding="UTF-8"?>
        <kml xmlns="http://www.opengis.net/kml/2.2"><Document><Placemark><name>Route</name>
        <LineString><altitudeMode>relativeToGround</altitudeMode>
        <coordinates>18.0,59.0,30 18.001,59.001,35 18.002,59.0,40</coordinates></LineString></Placemark></Document></kml>"""

    /**
     * Two waypoints in the column layout the loader reads from CSV; the second test checks how the
     * first row's speed, heading, gimbal pitch and actions, and the second row's photo interval,
     * land in the mission.
     */
    private val csv = """latitude,longitude,altitude(m),heading(deg),curvesize(m),rotationdir,gimbalmode,gimbalpitchangle,actiontype1,actionparam1,actiontype2,actionparam2,altitudemode,speed(m/s),poi_latitude,poi_longitude,poi_altitude(m),poi_altitudemode,photo_timeinterval,photo_distinterval
59.1,18.1,50,89.6,0.2,0,2,-45,1,0,0,2000,0,6,0,0,0,0,-1,-1
59.2,18.2,60,180,0.2,0,2,-30,-1,0,-1,0,0,8,0,0,0,0,2,-1
"""

    /**
     * Runs whileListed after the chooser is showing but before an entry is picked, so a test can
     * change the folder under a list that is already built.
     */
    private fun MainScreen.chooseFile(name: String, whileListed: () -> Unit = {}) {
        val loader = activity.findViewById<WaypointLoaderListItemWidget>(R.id.widget_waypoint_loader)
        buttonOf(loader).performClick()
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        // The names are captured before whileListed runs, so an entry whose file is deleted in
        // that callback is still found and clicked by its listed position.
        val names = (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() }
        whileListed()
        shadowOf(chooser).clickOnItem(names.indexOf(name))
        idle()
    }

    /**
     * A getter, read afresh on every access, so the lambdas passed to await see the current label
     * rather than a copy.
     */
    private val MainScreen.loaderLabel get() =
        activity.findViewById<WaypointLoaderListItemWidget>(R.id.widget_waypoint_loader).listItemLabel

    private fun MainScreen.rememberFolder() = activity.getSharedPreferences(WaypointLoaderConstants.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(WaypointLoaderConstants.LAST_FOLDER_KEY, File(folder, "any").path).commit()

    @Test
    fun missionFilesAreLoadedAndDrawn() = MainScreen(connect = false).use { screen ->
        File(folder, "route.kml").writeText(kml)
        // All three files are in the folder before the chooser first opens, so every later
        // chooseFile call finds its name in the list.
        File(folder, "survey.csv").writeText(csv)
        // Not a valid route: it is listed like the others, and picking it must give a
        // parse-failure toast while the label stays on route.
        File(folder, "broken.kml").writeText("<kml><nothing/>")
        screen.rememberFolder()
        screen.chooseFile("route.kml")
        screen.await { screen.loaderLabel == "route" }
        // This map keeps every polyline, marker and the last camera update it is given, so the
        // drawing can be asserted directly.
        val map: DJIMap = screen.activity.mapWidget.map
        // single() also asserts that exactly one polyline exists, so the whole route is drawn as
        // one line with a point and a marker per waypoint.
        assertEquals(3, map.polylines.single().points.size)
        assertEquals(3, map.markers.size)
        // The north-east corner takes the largest latitude of the three points: 59.0, 59.001 and
        // 59.0 give 59.001.
        assertEquals(59.001, map.cameraUpdate.bounds.northeast.latitude, 1e-9)
        val style = (map.map as MapboxMap).style
        assertNotNull(style.getLayer("marker-title-symbols"))
        // After a successful load the key holds the route file's own path, no longer the any path
        // written by rememberFolder.
        assertEquals(File(folder, "route.kml").path, screen.activity.getSharedPreferences(WaypointLoaderConstants.PREFS_NAME,
            Context.MODE_PRIVATE).getString(WaypointLoaderConstants.LAST_FOLDER_KEY, null))

        screen.chooseFile("broken.kml")
        assertTrue(screen.await { ShadowToast.getTextOfLatestToast() }.contains("Failed to parse waypoints: broken.kml"))
        // A failed load leaves the previously loaded mission in place.
        assertEquals("route", screen.loaderLabel)
        File(folder, "gone.kml").writeText(kml)
        screen.chooseFile("gone.kml") { File(folder, "gone.kml").delete() } // removed while the chooser lists it
        assertTrue(screen.await { ShadowToast.getTextOfLatestToast() }.contains("FileNotFoundException"))
        assertEquals("route", screen.loaderLabel)

        screen.chooseFile("survey.csv")
        screen.await { screen.loaderLabel == "survey" }
        // The survey replaces the route: there is still a single polyline, now holding the two CSV
        // waypoints.
        assertEquals(2, map.polylines.single().points.size)
    }

    @Test
    fun aPlannedMissionIsUploadedStartedAndStopped() {
        File(folder, "survey.csv").writeText(csv)
        MainScreen {
            AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.SERIAL_NUMBER), "SN-1")
        }.use { screen ->
            DataServerHarness(aircraft = false).use { server ->
                server.start()
                server.discover()
                Thread.sleep(600)
                screen.rememberFolder()
                screen.chooseFile("survey.csv")
                // as? gives null for any other mission state, so the wait goes on until the chosen
                // file has become a PlannedMission, which is then used as a non-null value.
                val planned = screen.await { ObservableInMemoryKeyedStore.getInstance().getValue(missionStateChangeKey) as? PlannedMission }
                val waypoints = planned.missionPlan.waypointMission.waypointList
                assertEquals(6f, waypoints[0].speed)
                // Heading 89.6 in the CSV is expected as the whole number 90, so the value is
                // rounded and not truncated; truncation would give 89.
                assertEquals(90, waypoints[0].heading)
                assertEquals(-45f, waypoints[0].gimbalPitch)
                // The first row's action columns, type 1 with parameter 0 and then type 0 with
                // parameter 2000, are expected as take-photo followed by stay, in that order.
                assertEquals(listOf(WaypointActionType.START_TAKE_PHOTO, WaypointActionType.STAY), waypoints[0].waypointActions.map { it.actionType })
                assertEquals(2000, waypoints[0].waypointActions[1].actionParam)
                // Only the second row sets photo_timeinterval, to 2; the first row has -1.
                assertEquals(2f, waypoints[1].shootPhotoTimeInterval)
                fun telemetry(state: Mission.MissionState) = server.awaitEnvelope { it.hasMission() && it.mission.state == state }
                // The mission name comes from the file name without its extension, as the loader
                // label does in the first test.
                assertEquals("survey", telemetry(Mission.MissionState.PLANNING).mission.name)

                val control = screen.activity.findViewById<MissionControlWidget>(R.id.widget_mission_control)
                // Drawables cannot be compared by identity, so both the expected icons and the
                // shown one are reduced to the resource id that Robolectric records when a
                // drawable is created.
                val icons = listOf(R.drawable.app_icons8_mission_upload, R.drawable.app_icons8_mission_start, R.drawable.app_icons8_mission_stop)
                    .map { shadowOf(screen.activity.getDrawable(it)).createdFromResId }
                fun icon() = shadowOf((control.getChildAt(0) as android.widget.ImageView).drawable).createdFromResId
                val toasts = listOf("Mission uploaded successfully!", "Mission started successfully!", "Mission stopped successfully!")
                // toasts, states and icons are parallel lists indexed by step: upload gives
                // READY_TO_RUN, start gives RUNNING, and stop gives FINISHED.
                val states = listOf(Mission.MissionState.READY_TO_RUN, Mission.MissionState.RUNNING, Mission.MissionState.FINISHED)
                for (step in 0..2) {
                    // The icon check makes sure the widget has moved on to the button for this
                    // step before it is clicked.
                    screen.await { control.visibility == View.VISIBLE && icon() == icons[step] }
                    control.performClick()
                    screen.idle()
                    // findViewsWithText matches views whose text contains Slide, and single()
                    // fails when the confirmation dialog has no such view or has several.
                    val slider = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content).let { content ->
                        ArrayList<View>().also { content.findViewsWithText(it, "Slide", View.FIND_VIEWS_WITH_TEXT) }.single() as Switch
                    }
                    // Setting the checked state from code fires the switch's checked-change
                    // listener, as a user's slide would.
                    slider.isChecked = true
                    // takeIf ignores the toast left over from the previous step, so the wait ends
                    // only on this step's message.
                    assertEquals(toasts[step], screen.await { ShadowToast.getTextOfLatestToast()?.takeIf { it == toasts[step] } })
                    telemetry(states[step])
                }
                screen.await { icon() == icons[0] }
                // seen uploading, then ready: the start button comes back enabled
                val store = ObservableInMemoryKeyedStore.getInstance()
                // The cast also asserts that stopping left a FinishedMission in the store; its
                // plan is reused to fake the next upload.
                val plan = (store.getValue(missionStateChangeKey) as FinishedMission).missionPlan
                for (state in listOf(WaypointMissionState.UPLOADING, WaypointMissionState.READY_TO_EXECUTE)) {
                    // blockingAwait holds the test until the store has taken the value, and idle
                    // then lets the widget react before the next state is written.
                    store.setValue(missionStateChangeKey, ExecutableMission(plan.copy(state = state))).blockingAwait()
                    screen.idle()
                }
                screen.await { icon() == icons[1] }
                assertTrue(control.isEnabled)
            }
        }
    }
}
