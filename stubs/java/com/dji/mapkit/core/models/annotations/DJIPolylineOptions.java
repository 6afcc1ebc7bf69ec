/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.annotations.DJIPolylineOptions): only the members this app calls. */
package com.dji.mapkit.core.models.annotations;

public class DJIPolylineOptions {
    public int color;
    public float width;

    public DJIPolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public DJIPolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
