/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.camera.DJICameraUpdate): only the members this app calls. */
package com.dji.mapkit.core.camera;

import com.dji.mapkit.core.models.DJILatLngBounds;

public class DJICameraUpdate {
    public final DJILatLngBounds bounds;
    public final int padding;

    DJICameraUpdate(DJILatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
