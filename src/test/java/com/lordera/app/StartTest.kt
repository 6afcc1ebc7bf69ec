package com.lordera.app

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.tos.TosDialogFragment
import com.lordera.airhud.dji.m2.R
import dji.common.error.DJIError
import dji.sdk.sdkmanager.AircraftDriver
import dji.sdk.sdkmanager.DJISDKManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the start screen and answers its permission request, if any, as a user would. */
    private fun start(grant: Boolean = true): ActivityController<StartActivity> {
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        // nothing is asked once the permissions are granted
        val request = shadowOf(controller.get()).lastRequestedPermission ?: return controller
        // Permissions are granted before the result is delivered, so the activity's own checks
        // already see them.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private val ActivityController<StartActivity>.log get() = get().findViewById<TextView>(R.id.text_view_logs).text.toString()

    private val ActivityController<StartActivity>.terms get() =
        (get().supportFragmentManager.findFragmentByTag("al.ToSDialog") as DialogFragment?)?.dialog as AlertDialog?

    /** The main screen the start screen opened, if any. */
    private val ActivityController<StartActivity>.openedMain get() = generateSequence { shadowOf(get()).nextStartedActivity }
        .firstOrNull { it.component?.className == MainActivity::class.java.name }

    @After
    fun reset() = AircraftDriver.reset()

    companion object {
        /** App registers its receiver as a device on Android 14 or later checks it; set before App is created. */
        @BeforeClass @JvmStatic
        fun checkReceiverExportFlags() {
            // Set before any application is created, because the export check is read then.
            System.setProperty("robolectric.validateReceiverExportFlags", "true")
        }

        @AfterClass @JvmStatic
        fun stopCheckingReceiverExportFlags() {
            // Cleared so that test classes run later are not checked.
            System.clearProperty("robolectric.validateReceiverExportFlags")
        }
    }

    @Test
    fun startRegistersConnectsAndOpensTheMainScreenOnceTheTermsAreAccepted() {
        AircraftDriver.reset()
        val first = start()
        // Drops each line's time prefix, up to the first AM or PM and one non-word character,
        // leaving only the message.
        val lines = first.log.lines().map { it.replace(Regex("^.*?[AP]M\\W"), "").trim() }
        assertEquals(listOf("AirHud v1.1.72", "Registering product", "Registration succeeded", "Connecting to product", "Connected to product"),
            lines.filter { it.isNotEmpty() })
        assertEquals("v1.1.72", first.get().findViewById<TextView>(R.id.airhud_version_label).text.toString())
        // Accepting the terms opens the main screen and finishes the start screen.
        first.terms!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(first.openedMain)
        assertTrue(first.get().isFinishing)

        // A second start shows no terms and opens the main screen directly, so the acceptance
        // persists.
        val second = start()
        assertNull(second.terms)
        assertNotNull(second.openedMain)
    }

    @Test
    fun withoutPermissionsNothingRegisters() {
        AircraftDriver.reset()
        val controller = start(grant = false)
        assertTrue(controller.log.contains("Missing permissions! Will not register SDK to connect to aircraft."))
        assertFalse(DJISDKManager.getInstance().hasSDKRegistered())
    }

    @Test
    fun aFailedRegistrationIsAskedForAgain() {
        AircraftDriver.reset()
        // Only the next registration fails with this error, and the later attempt succeeds.
        AircraftDriver.failNextRegistration(DJIError(-1, "No network"))
        val controller = start()
        assertTrue(controller.log.contains("Registration failed: No network"))
        // Delivering another permission result, with an arbitrary code and no permissions, starts
        // a second registration, so Registering product appears twice.
        controller.get().onRequestPermissionsResult(12345, emptyArray(), IntArray(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, Regex("Registering product").findAll(controller.log).count())
        assertTrue(controller.log.contains("Connected to product"))
    }

    @Test
    fun theTermsRecreatedAfterARotationStillAnswer() {
        AircraftDriver.reset()
        // After recreate the fragment manager restores the terms dialog, and its positive button
        // must still open the main screen.
        val controller = start().recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val restored = controller.get().supportFragmentManager.fragments.filterIsInstance<TosDialogFragment>().first()
        (restored.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(controller.openedMain)
    }

    @Test
    fun decliningTheTermsClosesTheTask() {
        AircraftDriver.reset()
        val controller = start()
        // Declining finishes the start screen without opening the main screen.
        controller.terms!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        assertNull(controller.openedMain)
    }

    @Test
    fun registrationRunsAgainWhenNoAircraftConnectsWithinTenSeconds() {
        AircraftDriver.reset()
        // With no product available, the log stops at Connecting to product.
        AircraftDriver.setAvailable(false)
        val controller = start()
        assertTrue(controller.log.trim().endsWith("Connecting to product"))
        AircraftDriver.setAvailable(true)
        // Polling real time for up to 13 seconds, idling the looper every 100 ms, leaves room for
        // the 10-second connect timeout, the retry and the new connection.
        val end = System.currentTimeMillis() + 13_000
        while (!controller.log.contains("Connected to product") && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val log = controller.log
        // The whole log is the failure message, so a failing run shows what happened.
        assertTrue(log, log.contains("Product connect timed out after 10 seconds") && log.contains("Retrying ..."))
        assertEquals(2, Regex("Registering product").findAll(log).count())
        assertTrue(log.contains("Connected to product"))
    }

    @Test
    fun anAttachedAccessoryIsRelayedToTheSdk() {
        var relayed = 0
        // This receiver counts broadcasts of the SDK's accessory-attached action, registered as
        // not exported as the export check requires.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                relayed++
            }
        }, IntentFilter(DJISDKManager.USB_ACCESSORY_ATTACHED), Context.RECEIVER_NOT_EXPORTED)
        // Opening this activity with the platform's accessory-attached intent must relay exactly
        // one broadcast and finish at once.
        val controller = Robolectric.buildActivity(DJIConnectionControlActivity::class.java,
            Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        assertEquals(1, relayed)
    }
}
