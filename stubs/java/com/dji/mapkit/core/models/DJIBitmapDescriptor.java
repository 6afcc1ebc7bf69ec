/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.DJIBitmapDescriptor): only the members this app calls. */
package com.dji.mapkit.core.models;

public class DJIBitmapDescriptor {
    public final int resourceId;

    DJIBitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
