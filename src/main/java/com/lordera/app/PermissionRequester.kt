/*
 * Collects the permissions from RequiredPermissions that are not yet granted, requests them under
 * code 12345, and reports the outcome through onPermissionsGranted. requestPermissions must run
 * first so that missingPermissions is filled. The host must then forward its result to
 * onRequestPermissionsResult, which removes each granted entry.
 */
package com.lordera.app

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

internal class PermissionRequester(val onPermissionsGranted: (Boolean) -> Unit) {

    private val missingPermissions = mutableListOf<String>()

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == 12345) {
            val length = grantResults.size
            for (i in length-1 downTo 0) {
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) missingPermissions.remove(permissions[i])
            }
        }
        // Runs for every result, including other request codes. If the user cancels and the grant
        // array is empty, nothing is removed, so this reports false.
        onPermissionsGranted(missingPermissions.isEmpty())
    }

    fun requestPermissions(activity: Activity) {
        for (permission in RequiredPermissions.permissions()) {
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }
        if(missingPermissions.isEmpty()) {
            onPermissionsGranted(true)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                missingPermissions.toTypedArray(),
                12345
            )
        }
    }

}
