/*
 * Checks the log sender item of the settings list. Without a licence it has no user and its button
 * is disabled. After a login it uploads the log file to a local log server together with the
 * licence key and app name. send drives the confirmation and result dialogs and closes the result,
 * so each later send reads its own message. The licence and log servers bind fixed local ports and
 * are stopped in nested finally blocks, so a failing assertion still frees both ports.
 */
package com.lordera.app

import android.app.AlertDialog
import com.lordera.airhud.dji.m2.R
import com.lordera.ui.widget.logsender.LogSenderListItemWidget
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import lordera.std.logging.LoggerFactory
import lordera.std.logging.LogSetup
import lordera.std.tools.getExternalAppDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.LogServer

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    /**
     * Looked up on every access, so it follows whatever activity the screen holds.
     */
    private val MainScreen.logSender get() = activity.findViewById<LogSenderListItemWidget>(R.id.widget_log_sender)

    private fun MainScreen.send(): String {
        buttonOf(logSender).performClick()
        await { dialog("LogSenderDialog")?.takeIf { it.isShowing } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Dismissing the result before returning makes the next send wait for a new result instead
        // of reading the old message at once.
        return messageOf("LogSenderResultDialog").also { dialog("LogSenderResultDialog")!!.dismiss() }
    }

    @Test
    fun withoutLicenseThereIsNoUser() = MainScreen().use { screen ->
        screen.await { screen.logSender.listItemLabel == "No user" }
        assertFalse(screen.buttonOf(screen.logSender).isEnabled)
    }

    @Test
    fun theLogFileIsUploadedWithTheLicenseKeyOrItsErrorShown() {
        // Ninety days in milliseconds is 7,776,000,000, which does not fit in an Int, so the long
        // literal keeps the product from overflowing.
        val licenses = issuingLicenseServer(System.currentTimeMillis() + 90L * 24 * 3600 * 1000)
        val logs = LogServer.start(18702)
        try {
            MainScreen().use { screen ->
                screen.login("pilot", "K-1")
                // The button enables only after a licence has been issued for the login.
                screen.await { screen.buttonOf(screen.logSender).isEnabled }
                val log = File(LogSetup.getLogFilePath(externalDir = screen.activity.getExternalAppDir()))
                // After the log file is deleted, the first send must report that no log exists.
                log.delete() // an earlier test's screen may have written it
                assertEquals("Error: Log file does not exist.", screen.send())

                val machine = UUID.randomUUID()
                // Logging is set up with a random machine id so that the uploaded text can be tied
                // to this run.
                LogSetup.setup(screen.activity.getExternalAppDir(), machine)
                LoggerFactory.getLogger("flight").info("takeoff")
                assertEquals("Log was successfully sent.", screen.send())
                // The log server keeps each upload as a map from form part name to bytes, and
                // exactly one upload is expected.
                val uploaded = String(logs.uploads.single()["log"]!!)
                assertTrue(uploaded.contains("$machine") && uploaded.contains("flight - takeoff"))
                // Logging goes on after the upload, so the upload only has to be the start of the
                // file.
                assertTrue(log.readText().startsWith(uploaded))
                val upload = logs.uploads.single()
                assertEquals("K-1", String(upload["licenseKey"]!!))
                assertEquals("AirHud-v1.1", String(upload["appName"]!!))

                // The recording server is stopped so that a server answering 403 on /logs can bind
                // the same port.
                logs.stop()
                HttpServer.create(InetSocketAddress("127.0.0.1", 18702), 0).apply {
                    createContext("/logs") { it.sendResponseHeaders(403, -1); it.close() }
                    start()
                }.let { refusing ->
                    try {
                        // A refused upload reports the HTTP status in the result message.
                        assertTrue(screen.send().startsWith("Error: Log upload refused: HTTP 403"))
                        // a rotation: the result shows again, a confirmation opened since closes itself
                        screen.buttonOf(screen.logSender).performClick()
                        screen.await { screen.dialog("LogSenderDialog")?.takeIf { it.isShowing } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                        val result = screen.messageOf("LogSenderResultDialog")
                        // The button is tapped again so that a confirmation is open when the
                        // activity is recreated.
                        screen.buttonOf(screen.logSender).performClick()
                        screen.controller.recreate()
                        assertEquals(result, screen.messageOf("LogSenderResultDialog"))
                        // After recreate the result dialog shows the same message and the
                        // confirmation fragment no longer exists.
                        assertNull(screen.activity.supportFragmentManager.findFragmentByTag("LogSenderDialog"))
                    } finally {
                        refusing.stop(0)
                    }
                }
            }
        } finally {
            licenses.stop(0)
            logs.stop()
        }
    }
}
