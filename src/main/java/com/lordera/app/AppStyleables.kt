package com.lordera.app

import com.lordera.airhud.dji.m2.R

/**
 * The resource ids of the RTK form and the thermal toggle's attributes.
 */
object AppStyleables {
    object Ids {
        val rtkAddressInput = R.id.rtkAddressInput
        val rtkPortInput = R.id.rtkPortInput
        val rtkMountpointInput = R.id.rtkMountpointInput
        val rtkUsernameInput = R.id.rtkUsernameInput
        val rtkPasswordInput = R.id.rtkPasswordInput
        val rtkStatusText = R.id.rtkStatusText
        val rtkSaveButton = R.id.rtkSaveButton
    }

    object ThermalToggleStyleable {
        val ThermalToggleWidget: IntArray = R.styleable.ThermalToggleWidget
    }
}
