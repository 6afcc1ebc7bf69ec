/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.maps.MapboxMap): only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

public class MapboxMap {
    private final Style style = new Style();

    /**
     * Never null here, unlike Mapbox, which returns null until a style has fully loaded.
     */
    public Style getStyle() {
        return style;
    }
}
