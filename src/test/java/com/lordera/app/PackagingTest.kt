/*
 * Checks the manifest and resources together. The launcher intent must lead to StartActivity, and
 * the application meta-data must carry the app name as its label plus a non-empty external folder
 * name. AppTheme must resolve colorAccent to a fixed ARGB value.
 */
package com.lordera.app

import android.app.Application
import android.content.pm.PackageManager
import android.util.TypedValue
import org.robolectric.RuntimeEnvironment
import com.lordera.airhud.dji.m2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagingTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun manifestLauncherAndMetaDataAndThemeResolve() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals("com.lordera.app.StartActivity", launch.component!!.className)

        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        assertEquals(context.getString(R.string.app_name), info.metaData.getString("applicationLabel"))
        assertTrue(info.metaData.getString("applicationExtFolderName")!!.isNotEmpty())

        context.setTheme(R.style.AppTheme)
        val accent = TypedValue()
        // Passing true resolves references, so accent.data holds the final color value.
        assertTrue(context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true))
        assertEquals(0xFFFFC107.toInt(), accent.data)
    }
}
