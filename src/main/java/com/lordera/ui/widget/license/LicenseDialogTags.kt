/*
 * Holds one string constant, licenseShowTag, for the license dialogs.
 */
package com.lordera.ui.widget.license

object LicenseDialogTags {
    const val licenseShowTag = "al.LicenseShowDialog"
}
