/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.maps.Style): only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the sources and layers added.
 */
public class Style {
    /**
     * A repeated id replaces the stored entry in either map, whereas Mapbox throws
     * CannotAddSourceException or CannotAddLayerException.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public boolean removeSource(String id) {
        return sources.remove(id) != null;
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public boolean removeLayer(String id) {
        return layers.remove(id) != null;
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }
}
