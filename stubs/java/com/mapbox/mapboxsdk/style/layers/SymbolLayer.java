/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.style.layers.SymbolLayer): only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    private final String sourceId;

    public SymbolLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value.value);
        return this;
    }
}
