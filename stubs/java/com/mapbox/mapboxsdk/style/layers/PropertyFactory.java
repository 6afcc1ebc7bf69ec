/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.style.layers.PropertyFactory): only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {
    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<String> textAnchor(String value) {
        return new PropertyValue<>("text-anchor", value);
    }

    /**
     * Keeps the raw int, as does textHaloColor; Mapbox turns both colors into rgba strings typed
     * PropertyValue<String>.
     */
    public static PropertyValue<Integer> textColor(int value) {
        return new PropertyValue<>("text-color", value);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PropertyValue<>("text-halo-width", value);
    }

    public static PropertyValue<Integer> textHaloColor(int value) {
        return new PropertyValue<>("text-halo-color", value);
    }
}
