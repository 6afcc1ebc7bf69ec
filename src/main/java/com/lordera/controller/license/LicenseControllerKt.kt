/*
 * Holds the shared logger and warning text, along with date helpers that decide whether a license
 * expiry is near and format the time left.
 */
@file:JvmName("LicenseControllerKt")

package com.lordera.controller.license

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal val logger by lazy {
    lordera.std.logging.LoggerFactory.create {  }
}

val airHudLink = """<a href="https://vendor.example">Vendor.example</a>"""

val arWarning = "Augmented reality will not work until valid license is obtained,\n" +
        "but otherwise controller application will work normally."


/**
 * The threshold is in whole days.
 */
val expiryWarningDays = 7

fun isExpiringSoon(expiry: Date): Boolean {
    val currentDate = Date()
    // The absolute difference means an expiry that passed less than 7 days ago also counts. Days
    // are truncated, so 6 days 23 hours gives 6, which is true.
    val diff = abs(expiry.time - currentDate.time)
    val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
    return days < expiryWarningDays
}


/**
 * Picks the largest fitting unit from the absolute gap: 65 days gives "2 months", 40 hours gives
 * "1 days", 90 minutes gives "1 hours", and 30 minutes gives "30 minutes".
 */
fun formatRemaining(start: Date, end: Date): String {
    val diff = abs(end.time - start.time)
    val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
    if (days > 30) {
        return "${days / 30} months"
    }
    val hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS)
    if (hours > 24) {
        return "${days} days"
    }
    val minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
    if (minutes > 60) {
        return "${hours} hours"
    }
    return "${minutes} minutes"
}
