/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.DJIBitmapDescriptorFactory): only the members this app calls. */
package com.dji.mapkit.core.models;

public class DJIBitmapDescriptorFactory {
    public static DJIBitmapDescriptor fromResource(int resourceId) {
        return new DJIBitmapDescriptor(resourceId);
    }
}
