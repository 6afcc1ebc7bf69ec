/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.style.layers.Layer): only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
