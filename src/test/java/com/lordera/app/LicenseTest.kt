package com.lordera.app

import android.app.AlertDialog
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lordera.airhud.dji.m2.R
import com.lordera.controller.license.formatRemaining
import com.lordera.controller.license.isExpiringSoon
import com.lordera.ui.widget.license.LicenseInvalidDialog
import com.lordera.ui.widget.license.LicenseListItemWidget
import java.util.Date
import java.util.concurrent.TimeUnit
import lordera.std.license.InvalidLicense
import lordera.std.license.InvalidLicenseReason
import lordera.std.license.License
import lordera.std.license.LicenseDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import servers.LicenseServer

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * Waits until the dialog tagged LoginError is showing and returns its message, which carries
     * either the refusal or the connection error.
     */
    private fun MainScreen.errorAfterLogin(): String = messageOf("LoginError")

    /**
     * A getter that returns a lambda, so every call looks the widget up again on the screen's
     * current activity and stays correct after a recreate.
     */
    private val licenseItem get() = { screen: MainScreen -> screen.activity.findViewById<LicenseListItemWidget>(R.id.widget_license) }

    @Test
    fun loginIsAskedAndSendNeedsBothFields() = MainScreen().use { screen ->
        val dialog = screen.await { screen.dialog("UserLogin")?.takeIf { it.isShowing } }
        // The login fragment must not be cancelable, so back or a tap outside cannot skip the
        // login.
        assertFalse((screen.activity.supportFragmentManager.findFragmentByTag("UserLogin") as com.lordera.ui.widget.license.LicenseLoginDialog).isCancelable)
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Send stays disabled until both fields hold text, and a key made only of spaces still
        // counts as empty.
        assertFalse(send.isEnabled)
        dialog.findViewById<EditText>(R.id.username).setText("pilot")
        assertFalse(send.isEnabled)
        dialog.findViewById<EditText>(R.id.license_key).setText("  ")
        assertFalse(send.isEnabled)
        dialog.findViewById<EditText>(R.id.license_key).setText("K-1")
        assertTrue(send.isEnabled)
        // Before any login attempt the licence item reads N/A in gray.
        assertEquals("N/A", licenseItem(screen).listItemLabel)
        assertEquals(Color.GRAY, licenseItem(screen).listItemLabelTextColor)
    }

    @Test
    fun refusedLoginComesBackFilledAndShowsTheRefusal() {
        // This server refuses every login, and stopping it in finally frees the port for later
        // tests.
        val server = LicenseServer.start(18701)
        try {
            MainScreen().use { screen ->
                screen.login("pilot", "K-1")
                // The refusal text must reach the error dialog, and the login dialog must come
                // back with the user name still filled in.
                assertTrue(screen.errorAfterLogin().contains(LicenseServer.REFUSAL))
                assertEquals("pilot", screen.dialog("UserLogin")!!.findViewById<EditText>(R.id.username).text.toString())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverDownIsToldAndTheLicenseItemShowsTheError() = MainScreen().use { screen ->
        screen.login("pilot", "K-1")
        // With nothing listening on the licence port the error says the server is not reachable,
        // and the item turns to a red Error label once the attempt ends.
        assertTrue(screen.errorAfterLogin().contains("not reachable"))
        screen.await { licenseItem(screen).listItemLabel == "Error" }
        assertEquals(Color.RED, licenseItem(screen).listItemLabelTextColor)
        // Tapping the item's button shows its stored status in the dialog tagged
        // LicenseShowDialog.
        screen.buttonOf(licenseItem(screen)).performClick()
        assertTrue(screen.messageOf("LicenseShowDialog").contains("Error obtaining license"))
        screen.controller.recreate() // a rotation: the status is shown again
        assertTrue(screen.messageOf("LicenseShowDialog").contains("Error obtaining license"))
    }

    @Test
    fun exitClosesTheApp() = MainScreen().use { screen ->
        val dialog = screen.await { screen.dialog("UserLogin")?.takeIf { it.isShowing } }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(screen.await { screen.activity.isFinishing })
    }

    @Test
    fun issuedLicensesAreToastedOrExplained() {
        // The expiry is three days and two hours ahead. The remaining time is cut down to whole
        // units, so the extra two hours keep it at 3 days while the test runs.
        val soon = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3) + TimeUnit.HOURS.toMillis(2)
        // Declared var because the server is replaced by one issuing a suspended licence, and
        // finally stops whichever server is current.
        var server = issuingLicenseServer(soon)
        try {
            MainScreen().use { screen ->
                screen.login("pilot", "K-1")
                assertEquals("License valid till 3 days", screen.await { ShadowToast.getTextOfLatestToast() })
                screen.await { licenseItem(screen).listItemLabel == "Valid for 3 days" }
            }
            // The first server must stop before the second one binds the same port.
            server.stop(0)
            // The expiry is ninety days ahead, so the date alone would be valid; only the
            // suspended status makes this licence invalid.
            server = issuingLicenseServer(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(90), "suspended")
            MainScreen().use { screen ->
                screen.login("pilot", "K-1")
                // An invalid status opens the dialog tagged ExpiredLicense even though the licence
                // has not expired, and the item then shows a yellow Suspended label.
                val invalid = screen.await { screen.dialog("ExpiredLicense")?.takeIf { it.isShowing } }
                assertTrue(invalid.findViewById<TextView>(android.R.id.message).text.contains("is suspended"))
                screen.await { licenseItem(screen).listItemLabel == "Suspended" }
                assertEquals(Color.YELLOW, licenseItem(screen).listItemLabelTextColor)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun expiryRules() {
        val now = Date()
        // Every date is offset from one shared now, so the helpers see exact differences.
        fun later(ms: Long) = Date(now.time + ms)
        // Six days and 23 hours counts as expiring soon and eight days does not, which puts the
        // threshold between the two.
        assertTrue(isExpiringSoon(later(TimeUnit.DAYS.toMillis(6) + TimeUnit.HOURS.toMillis(23))))
        assertFalse(isExpiringSoon(later(TimeUnit.DAYS.toMillis(8))))
        // A date already in the past also counts as expiring soon.
        assertTrue(isExpiringSoon(Date(now.time - TimeUnit.DAYS.toMillis(3))))
        // The result is cut down to the largest whole unit, and the plural suffix stays even for
        // one. So 95 days gives 3 months, 25 hours gives 1 days and 90 minutes gives 1 hours.
        assertEquals("3 months", formatRemaining(now, later(TimeUnit.DAYS.toMillis(95))))
        assertEquals("1 days", formatRemaining(now, later(TimeUnit.HOURS.toMillis(25))))
        assertEquals("1 hours", formatRemaining(now, later(TimeUnit.MINUTES.toMillis(90))))
        // The arguments are swapped here, with the start 59 minutes after the end, and the result
        // is still a positive 59 minutes.
        assertEquals("59 minutes", formatRemaining(later(TimeUnit.MINUTES.toMillis(59)), now))
    }
}
