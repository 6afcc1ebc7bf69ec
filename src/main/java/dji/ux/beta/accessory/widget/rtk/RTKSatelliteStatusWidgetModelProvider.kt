package dji.ux.beta.accessory.widget.rtk

import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.communication.GlobalPreferencesManager
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore

/**
 * Creates the [RTKSatelliteStatusWidgetModel] used by the RTK satellite status widget.
 */
internal object RTKSatelliteStatusWidgetModelProvider : Function0<RTKSatelliteStatusWidgetModel> {
    /**
     * Initialize the instance of DJISDKModel, ObservableInMemoryKeyedStore, GlobalPreferencesManager
     *
     */
    override fun invoke() = RTKSatelliteStatusWidgetModel(
        DJISDKModel.getInstance(),
        ObservableInMemoryKeyedStore.getInstance(),
        GlobalPreferencesManager.getInstance())
}
