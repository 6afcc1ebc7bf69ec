/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.style.layers.Property): only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String TEXT_ANCHOR_TOP = "top";
}
