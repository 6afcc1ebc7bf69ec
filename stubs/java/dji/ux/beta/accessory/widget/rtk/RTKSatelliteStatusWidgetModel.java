/* Stand-in for the DJI UX SDK beta (dji.ux.beta.accessory.widget.rtk.RTKSatelliteStatusWidgetModel): only the members this app calls. */
package dji.ux.beta.accessory.widget.rtk;

import dji.ux.beta.core.base.DJISDKModel;
import dji.ux.beta.core.base.WidgetModel;
import dji.ux.beta.core.communication.GlobalPreferencesInterface;
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore;

public class RTKSatelliteStatusWidgetModel extends WidgetModel {
    public RTKSatelliteStatusWidgetModel(DJISDKModel djiSdkModel, ObservableInMemoryKeyedStore keyedStore,
                                         GlobalPreferencesInterface preferences) {
        super(djiSdkModel, keyedStore);
    }

    /**
     * Binds nothing, unlike the UX SDK model, which binds the RTK status keys here.
     */
    @Override
    protected void inSetup() {
    }

    @Override
    protected void inCleanup() {
    }
}
