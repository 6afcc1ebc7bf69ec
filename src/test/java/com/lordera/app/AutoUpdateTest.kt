/*
 * Runs the update check against a local HTTP server on port 18703. The app compares the newest
 * matching file's version with its own and offers it in an AutoUpdate dialog fragment. On
 * acceptance it downloads the file to update.apk in the external files folder and hands it to the
 * installer through a content URI. The tests cover no offer when nothing is newer, an offer that
 * survives recreation or arrives while the screen is stopped, a full download, and an abort
 * partway through.
 */
package com.lordera.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import com.lordera.airhud.dji.m2.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import lordera.std.airhudio.AppAirhudIoChecker
import lordera.std.airhudio.AutoUpdater
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import servers.UpdateServer

@RunWith(RobolectricTestRunner::class)
class AutoUpdateTest {
    /**
     * 2,500,000 bytes of a repeating byte pattern. The offer therefore shows "Update size: 2.50
     * MB", and a download that is out of order or cut short fails the byte comparison.
     */
    private val apk = ByteArray(2_500_000) { (it % 251).toByte() }

    /**
     * Every named file gets the same content, so only the file names carry product and version.
     */
    private fun folderWith(vararg names: String): File = Files.createTempDirectory("updates").toFile().apply {
        names.forEach { File(this, it).writeBytes(apk) }
    }

    @Test
    fun aNewerVersionIsOfferedAndNoneOtherwise() {
        // The newest file is v1.1.72, equal to the version the offer later names as current, so no
        // dialog may appear.
        var server = UpdateServer.start(18703, folderWith("M2-v1.1.70.apk", "M2-v1.1.72.apk"))
        try {
            MainScreen().use { screen ->
                Thread.sleep(1000)
                // The one-second sleep and this idle let the check post any result before the test
                // asserts that nothing was offered.
                screen.idle()
                assertNull(screen.dialog("AutoUpdate"))
            }
            server.stop(0)
            // The X9 file has a higher version, but the offer names v1.1.80, so files with another
            // prefix are not chosen.
            server = UpdateServer.start(18703, folderWith("M2-v1.1.72.apk", "M2-v1.1.80.apk", "X9-v9.0.apk"))
            MainScreen().use { screen ->
                val offer = screen.messageOf("AutoUpdate")
                assertTrue(offer, offer.contains("Current version: v1.1.72") && offer.contains("New version: v1.1.80"))
                assertTrue(offer, offer.contains("Update size: 2.50 MB"))
                screen.controller.recreate() // a rotation: the system recreates the dialog with the same offer
                val restored = screen.activity.supportFragmentManager.fragments.filterIsInstance<AutoUpdateDialog>().first()
                assertTrue((restored.dialog as AlertDialog).findViewById<TextView>(android.R.id.message).text.contains("New version: v1.1.80"))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anUpdateFoundWhileTheScreenIsAwayIsOfferedOnReturn() = MainScreen().use { screen ->
        screen.controller.pause().stop().saveInstanceState(Bundle())
        // The screen was stopped and its state saved before the server starts. The await below
        // therefore finds the fragment added while the activity is stopped, and resuming shows its
        // message.
        val server = UpdateServer.start(18703, folderWith("M2-v1.1.80.apk"))
        // The checker is given product M2 and current version v1.1.72 directly, so this updater
        // finds v1.1.80 newer.
        val updater = AutoUpdater(File(screen.activity.getExternalFilesDir(null), "update.apk"), AppAirhudIoChecker("M2", "v1.1.72"))
        try {
            updater.start()
            screen.await { screen.activity.supportFragmentManager.findFragmentByTag("AutoUpdate") }
            screen.controller.restart().resume()
            assertTrue(screen.messageOf("AutoUpdate").contains("New version: v1.1.80"))
        } finally {
            updater.stop()
            server.stop(0)
        }
    }

    @Test
    fun theUpdateIsDownloadedAndHandedToTheInstaller() {
        val server = UpdateServer.start(18703, folderWith("M2-v1.1.80.apk"))
        try {
            MainScreen().use { screen ->
                screen.await { screen.dialog("AutoUpdate")?.takeIf { it.isShowing } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                val install = screen.await { shadowOf(screen.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
                // The downloaded file must match the served bytes exactly.
                assertArrayEquals(apk, File(screen.activity.getExternalFilesDir(null), "update.apk").readBytes())
                // The installer gets ACTION_VIEW with the package archive type on a content URI
                // from the app's file provider. The intent carries a read grant so the installer
                // can open the file.
                assertEquals("application/vnd.android.package-archive", install.type)
                assertEquals("content", install.data!!.scheme)
                assertEquals("com.lordera.airhud.dji.m2.fileprovider", install.data!!.authority)
                assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                // No dialog fragment remains once the installer has been launched.
                assertTrue(screen.activity.dialogFragments.isEmpty())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun abortStopsTheDownload() {
        // A hand-made server takes the same port in place of UpdateServer. Its product route
        // announces v1.1.81 of 4,000,000 bytes. Its file route declares that length but sends only
        // 1,000,000 bytes before stalling for three seconds.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18703), 0).apply {
            createContext("/products/") { exchange ->
                val body = """{"version":"v1.1.81","size":4000000,"path":"/files/slow.apk"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            createContext("/files/") { exchange ->
                exchange.sendResponseHeaders(200, 4_000_000)
                exchange.responseBody.write(ByteArray(1_000_000))
                exchange.responseBody.flush()
                Thread.sleep(3000)
                exchange.close()
            }
            start()
        }
        try {
            MainScreen().use { screen ->
                screen.await { screen.dialog("AutoUpdate")?.takeIf { it.isShowing } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                val download = screen.await { screen.dialog("DownLoad")?.takeIf { it.isShowing } }
                // 1,000,000 of 4,000,000 bytes shows as "1.00 / 4.00 MB", and the progress bar
                // reads 1,000,000 × 100 / 4,000,000 = 25.
                screen.await { download.findViewById<TextView>(R.id.download_status).text.toString() == "1.00 / 4.00 MB" }
                assertEquals(25, download.findViewById<ProgressBar>(R.id.download_progress).progress)
                // Aborting during the stall must show the toast, close every dialog and start no
                // installer.
                download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                assertEquals("Download aborted", screen.await { ShadowToast.getTextOfLatestToast() })
                assertTrue(screen.activity.dialogFragments.isEmpty())
                assertNull(shadowOf(screen.activity).nextStartedActivity)
            }
        } finally {
            server.stop(0)
        }
    }
}
