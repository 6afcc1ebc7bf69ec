/* Stand-in for the DJI UX SDK beta (dji.ux.beta.map.widget.map.MapWidget): only the members this app calls. */
package dji.ux.beta.map.widget.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.dji.mapkit.core.maps.DJIMap;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * The map: the Mapbox renderer is not rebuilt; the map keeps what is drawn on it.
 */
public class MapWidget extends FrameLayout {
    private final View userAccountLoginWidget;
    private DJIMap map;

    public MapWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF2E4A2E);
        userAccountLoginWidget = new TextView(context);
        addView(userAccountLoginWidget);
    }

    /**
     * The token is ignored and the listener runs at once, while the SDK's widget calls it only
     * after the Mapbox map has loaded.
     */
    public void initMapboxMap(String accessToken, OnMapReadyListener listener) {
        map = new DJIMap(new MapboxMap());
        listener.onMapReady(map);
    }

    public DJIMap getMap() {
        return map;
    }

    public View getUserAccountLoginWidget() {
        return userAccountLoginWidget;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public interface OnMapReadyListener {
        void onMapReady(DJIMap map);
    }
}
