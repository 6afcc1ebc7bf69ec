/*
 * Drives the launch flow as a user would and then leaves the app running. The start activity is
 * set up from the package's launch intent, and any pending permission request is answered with
 * grants. The terms dialog is accepted if present, and the MainActivity intent fired by the start
 * screen is built into the main screen. The data server is built from the service intent the app
 * started, and idling the looper keeps it alive until time runs out. Teardown then stops the
 * server and the screen before the helper servers.
 */
package com.lordera

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lordera.airhud.dji.m2.R
import com.lordera.app.MainActivity
import com.lordera.app.StartActivity
import dji.keysdk.FlightControllerKey
import dji.sdk.sdkmanager.AircraftDriver
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.LicenseServer
import servers.LogServer
import servers.UpdateServer

/**
 * The app's start, hosted by Robolectric: opens the launcher screen, grants the permissions as a user would, lets
 * the stand-in aircraft connect, accepts the terms and ends on the main screen with the data server serving on
 * this machine's ports for -Dstart.seconds (default 30). Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Runs every task queued on the main looper, which is how posted UI work and LiveData
     * deliveries take place under Robolectric.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun start() {
        // A value that is not a number fails here with NumberFormatException.
        val seconds = System.getProperty("start.seconds", "30").toLong()
        val app = RuntimeEnvironment.getApplication()
        val licenses = LicenseServer.start(18701)
        val logs = LogServer.start(18702)
        // The update server serves an empty temporary folder, so it has no update file to offer.
        val updates = UpdateServer.start(18703, Files.createTempDirectory("updates").toFile())
        // The reset comes first, so the serial number and aircraft name are set on a fresh driver
        // state.
        AircraftDriver.reset()
        AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.SERIAL_NUMBER), "SN-0001")
        AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.AIRCRAFT_NAME), "Stand-in aircraft")

        // The launch intent comes from the manifest, and !! throws if the package declares no
        // launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launching ${launch.component!!.className}")
        val start = Robolectric.buildActivity(StartActivity::class.java, launch).setup()
        // lastRequestedPermission is null when the activity asked for nothing, and in that case
        // this step is skipped.
        shadowOf(start.get()).lastRequestedPermission?.let { request ->
            println("Granting ${request.requestedPermissions.joinToString()}")
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // The result reports every requested permission as granted, which matches the grants
            // just made on the application.
            start.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        idle()
        println("Start screen log:\n" + start.get().findViewById<TextView>(R.id.text_view_logs).text)
        // The dialog is looked up by fragment tag and is null when no terms fragment was added, in
        // which case acceptance is skipped.
        val terms = (start.get().supportFragmentManager.findFragmentByTag("al.ToSDialog") as DialogFragment?)?.dialog as AlertDialog?
        terms?.let {
            println("Accepting the terms of service")
            it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // nextStartedActivity hands out each started intent once. The sequence ends at the first
        // null, so first throws NoSuchElementException if MainActivity was never started.
        val mainIntent = generateSequence { shadowOf(start.get()).nextStartedActivity }
            .first { it.component?.className == MainActivity::class.java.name }
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        idle()
        // The service is created from the intent the app itself started, and startCommand passes
        // flags 0 and start id 1.
        val server = Robolectric.buildService(DataServer::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val activity = main.get()
        println("Showing ${activity.javaClass.simpleName}: FPV main=${activity.isFpvMain}, " +
            "login dialog shown=${activity.supportFragmentManager.findFragmentByTag("UserLogin") != null}, " +
            "settings pane visible=${activity.findViewById<View>(R.id.general_settings_pane).visibility == View.VISIBLE}")
        println("Data server: peer discovery UDP 50020, telemetry to the peer's UDP 50002, video signals UDP 50005, " +
            "simulator control UDP 50040; serving for $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        // Idling every 200 ms keeps main-thread work running while the data server serves.
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(200)
        }
        // The service is destroyed before the main activity is paused, stopped and destroyed.
        server.destroy()
        main.pause().stop().destroy()
        listOf(licenses, updates).forEach { it.stop(0) }
        logs.stop()
        AircraftDriver.reset()
        println("Stopped")
    }
}
