/* Stand-in for Mapbox maps (com.mapbox.mapboxsdk.style.sources.Source): only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
