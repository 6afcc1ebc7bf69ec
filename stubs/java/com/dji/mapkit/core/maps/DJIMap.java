/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.maps.DJIMap): only the members this app calls. */
package com.dji.mapkit.core.maps;

import com.dji.mapkit.core.camera.DJICameraUpdate;
import com.dji.mapkit.core.models.DJILatLng;
import com.dji.mapkit.core.models.annotations.DJIMarker;
import com.dji.mapkit.core.models.annotations.DJIMarkerOptions;
import com.dji.mapkit.core.models.annotations.DJIPolyline;
import com.dji.mapkit.core.models.annotations.DJIPolylineOptions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps what is drawn on it: the polylines and markers added and the last camera update; a click on the map is
 * delivered with {@link #click}.
 */
public class DJIMap {
    public final List<DJIPolyline> polylines = new CopyOnWriteArrayList<>();
    public final List<DJIMarker> markers = new CopyOnWriteArrayList<>();
    public volatile DJICameraUpdate cameraUpdate;
    private final Object map;
    private volatile OnMapClickListener onMapClickListener;

    public DJIMap(Object map) {
        this.map = map;
    }

    public Object getMap() {
        return map;
    }

    /**
     * Only appends to polylines, which the tests read; unlike the SDK's map, nothing is drawn on a
     * map view, and moveCamera likewise only keeps the last update.
     */
    public DJIPolyline addPolyline(DJIPolylineOptions options) {
        DJIPolyline polyline = new DJIPolyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public DJIMarker addMarker(DJIMarkerOptions options) {
        DJIMarker marker = new DJIMarker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(DJICameraUpdate update) {
        cameraUpdate = update;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void click(DJILatLng point) {
        OnMapClickListener listener = onMapClickListener;
        if (listener != null) listener.onMapClick(point);
    }

    public interface OnMapClickListener {
        void onMapClick(DJILatLng point);
    }
}
