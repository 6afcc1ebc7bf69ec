/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.annotations.DJIPolyline): only the members this app calls. */
package com.dji.mapkit.core.models.annotations;

import com.dji.mapkit.core.models.DJILatLng;
import java.util.ArrayList;
import java.util.List;

public class DJIPolyline {
    public final DJIPolylineOptions options;
    private final List<?> owner;
    private List<DJILatLng> points = new ArrayList<>();

    public DJIPolyline(DJIPolylineOptions options, List<?> owner) {
        this.options = options;
        this.owner = owner;
    }

    public List<DJILatLng> getPoints() {
        return points;
    }

    public void setPoints(List<DJILatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
