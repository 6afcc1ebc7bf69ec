/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.camera.DJICameraUpdateFactory): only the members this app calls. */
package com.dji.mapkit.core.camera;

import com.dji.mapkit.core.models.DJILatLngBounds;

public class DJICameraUpdateFactory {
    public static DJICameraUpdate newLatLngBounds(DJILatLngBounds bounds, int width, int padding) {
        return new DJICameraUpdate(bounds, padding);
    }
}
