/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.annotations.DJIMarker): only the members this app calls. */
package com.dji.mapkit.core.models.annotations;

import java.util.List;

public class DJIMarker {
    public final DJIMarkerOptions options;
    private final List<?> owner;

    public DJIMarker(DJIMarkerOptions options, List<?> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
