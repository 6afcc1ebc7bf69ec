/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.annotations.DJIMarkerOptions): only the members this app calls. */
package com.dji.mapkit.core.models.annotations;

import com.dji.mapkit.core.models.DJIBitmapDescriptor;
import com.dji.mapkit.core.models.DJILatLng;

public class DJIMarkerOptions {
    public DJILatLng position;
    public DJIBitmapDescriptor icon;

    public DJIMarkerOptions position(DJILatLng position) {
        this.position = position;
        return this;
    }

    public DJIMarkerOptions icon(DJIBitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
