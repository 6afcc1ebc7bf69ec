package com.lordera.app

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lordera.airhud.dji.m2.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.fragment.app.DialogFragment
import dji.sdk.sdkmanager.AircraftDriver
import dji.sdk.sdkmanager.DJISDKManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A licence server of the test's own that issues the licence the test asks for, on the licence server's port.
 */
fun issuingLicenseServer(expiry: Long, status: String = "valid"): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 18701), 0).apply {
        // Every request gets status 200 and the same licensee, key and signature, with only the
        // expiry and status varying; the key matches what the tests log in with.
        createContext("/license") { exchange ->
            val body = """{"licensee":"pilot","expiry":$expiry,"key":"K-1","signature":"S","status":"$status"}""".toByteArray()
            // The exact body length is given before the body is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

/**
 * The main screen as StartActivity opens it: the SDK registered, and the stand-in aircraft connected unless not
 * asked to.
 */
class MainScreen(connect: Boolean = true, prepare: () -> Unit = {}) : AutoCloseable {
    val controller: ActivityController<MainActivity>

    init {
        AircraftDriver.reset()
        // prepare runs after the reset and before registration, so cameras set there are already
        // in place when the activity starts.
        prepare()
        DJISDKManager.getInstance().registerApp(RuntimeEnvironment.getApplication(), null)
        if (connect) DJISDKManager.getInstance().startConnectionToProduct()
        // setup drives the new activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    val activity: MainActivity get() = controller.get()

    /** Runs the main looper until [condition] holds, for up to [ms]. */
    fun <T> await(ms: Long = 5000, condition: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            // A non-null result ends the wait unless it is false. A Boolean condition therefore
            // waits for true, while any other value, such as a showing dialog, is returned once
            // found.
            condition()?.let { if (it != false) return it }
            // The deadline is checked after the condition, so the condition is always tried at
            // least once.
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $ms ms")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Null when no fragment has the tag or when its dialog has not been created yet.
    fun dialog(tag: String): AlertDialog? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    /** Logs in through the login dialog the main screen opens. */
    fun login(user: String, key: String) {
        val dialog = await { dialog("UserLogin")?.takeIf { it.isShowing } }
        dialog.findViewById<EditText>(R.id.username).setText(user)
        dialog.findViewById<EditText>(R.id.license_key).setText(key)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The button of a settings list item. */
    fun buttonOf(item: ViewGroup): Button = (item.getChildAt(0) as ViewGroup).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<Button>().single()
    }

    /** The message of the dialog shown under [tag], once it shows. */
    fun messageOf(tag: String): String =
        await { dialog(tag)?.takeIf { it.isShowing } }.findViewById<TextView>(android.R.id.message).text.toString()

    override fun close() {
        // Teardown follows the lifecycle order, and the idle that follows runs whatever teardown
        // posted to the main looper.
        controller.pause().stop().destroy()
        idle()
        AircraftDriver.reset()
    }
}
