package com.lordera.app

import android.app.AlertDialog
import android.os.Looper
import androidx.fragment.app.DialogFragment
import dji.sdk.sdkmanager.AircraftDriver
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The main screen as StartActivity opens it, with the stand-in aircraft registered and connected.
 */
class MainScreen(connect: Boolean = true) : AutoCloseable {
    val controller: ActivityController<MainActivity>

    init {
        AircraftDriver.reset()
        if (connect) AircraftDriver.registerAndConnect(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    val activity: MainActivity get() = controller.get()

    /** Runs the main looper until [condition] holds, for up to [ms]. */
    fun <T> await(ms: Long = 5000, condition: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            condition()?.let { if (it != false) return it }
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $ms ms")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun dialog(tag: String): AlertDialog? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    override fun close() {
        controller.pause().stop().destroy()
        idle()
        AircraftDriver.reset()
    }
}
