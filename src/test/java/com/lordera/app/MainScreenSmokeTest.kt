package com.lordera.app

import android.os.Looper
import dji.sdk.sdkmanager.AircraftDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenSmokeTest {
    @Test
    fun opens() {
        AircraftDriver.reset()
        AircraftDriver.registerAndConnect(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        AircraftDriver.reset()
    }
}
