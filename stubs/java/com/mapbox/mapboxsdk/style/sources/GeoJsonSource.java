/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.style.sources.GeoJsonSource): only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private final FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.features = features;
    }

    public FeatureCollection getFeatures() {
        return features;
    }
}
