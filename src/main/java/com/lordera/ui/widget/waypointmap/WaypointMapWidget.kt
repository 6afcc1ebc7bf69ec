/*
 * Draws the current waypoint mission on an attached MapWidget and, when the product is connected,
 * turns a received geometry into a planned mission. The model's state stream is observed on the
 * main thread, and handleState picks an action by the type of the mission event. A GeometryMission
 * is drawn as a yellow polyline with one marker per waypoint, plus numbered labels on Mapbox maps,
 * and the camera is moved to fit the path. NoMission clears the drawing. The polyline and markers
 * are kept in fields so that each redraw, and detaching the widget, removes the previous ones
 * first.
 */
package com.lordera.ui.widget.waypointmap

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.annotation.IdRes
import com.lordera.mission.ExecutableMission
import com.lordera.mission.FinishedMission
import com.lordera.mission.GeometryMission
import com.lordera.mission.NoMission
import com.lordera.mission.ParsedWaypoints
import com.lordera.mission.PlannedMission
import com.lordera.mission.WaypointMissionInfo
import com.lordera.mission.createWaypointMission
import com.dji.mapkit.core.camera.DJICameraUpdateFactory
import com.dji.mapkit.core.models.DJIBitmapDescriptorFactory
import com.dji.mapkit.core.models.DJILatLng
import com.dji.mapkit.core.models.DJILatLngBounds
import com.dji.mapkit.core.models.annotations.DJIMarker
import com.dji.mapkit.core.models.annotations.DJIMarkerOptions
import com.dji.mapkit.core.models.annotations.DJIPolyline
import com.dji.mapkit.core.models.annotations.DJIPolylineOptions
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.widget.ConstraintLayoutWidget
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.extension.showLongToast
import dji.ux.beta.map.widget.map.MapWidget
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/** Log tag for this widget. */
private const val logTag = "al.WaypointMapWidget"

/**
 * Draws the current waypoint mission path on the attached map widget.
 */
class WaypointMapWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayoutWidget<Any>(context, attrs, defStyleAttr) {

    /**
     * Maps view ids to views found by findCachedView; entries stay until clearViewCache is called,
     * even if the view leaves the hierarchy.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Must be set by the owner; while it is null, drawWaypointPath returns without drawing
     * anything.
     */
    var mapWidget: MapWidget? = null
    private var polyline: DJIPolyline? = null
    private val polylineOptions = DJIPolylineOptions().apply {
        color(Color.YELLOW)
        width(6f)
    }
    /**
     * Holds the markers from the last drawWaypointPath, one per waypoint, so that
     * clearPolylineAndMarkers can remove them.
     */
    private val markers = mutableListOf<DJIMarker>()

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Checks the cache, then the view tree; only non-null results are cached, so an id that is not
     * found is searched again on every call.
     */
    fun findCachedView(@IdRes resId: Int): View? =
        viewCache[resId] ?: findViewById<View>(resId)?.also {
            viewCache[resId] = it
        }

    /**
     * Builds the waypoint mission from the geometry and passes it to the model together with the
     * geometry's name; the model stores it as a PlannedMission under the mission-state key it
     * binds in setup.
     */
    private fun createMission(geometry: GeometryMission) {
        val mission = createWaypointMission(geometry)
        val missionInfo = WaypointMissionInfo(geometry.name, mission)
        model.setMissionCreated(missionInfo)
    }
    private fun drawWaypointPath(waypointPath: ParsedWaypoints) {
        // Access the DJIMap through MapWidget
        val djiMap = mapWidget?.map ?: return;
        // Prepare the list of latitude/longitude points
        val points = waypointPath.waypoints.map {
            // Altitude is kept in the polyline and marker points, but the Mapbox labels below use
            // only longitude and latitude.
            DJILatLng(it.latitude, it.longitude, it.altitude);
        }
        // Clear existing polyline and markers if any
        clearPolylineAndMarkers();
        // Draw the new polyline
        polyline = djiMap.addPolyline(polylineOptions)?.apply {
            setPoints(points);
        }
        // Adds one default-icon marker per waypoint, so a five-point path gives five markers.
        points.forEachIndexed { index, point ->
            val markerOptions = DJIMarkerOptions().position(point)
                .icon(DJIBitmapDescriptorFactory.fromResource(dji.ux.R.drawable.mapbox_marker_icon_default));
            markers.add(djiMap.addMarker(markerOptions));
        }
        // Number labels are added only when the underlying map is a Mapbox map; other map
        // providers show just the polyline and markers.
        val underlyingMap = djiMap.map;
        if (underlyingMap is MapboxMap) {
            val style = underlyingMap.style;

            val symbolFeatures = points.mapIndexed { index, point ->
                val feature = Feature.fromGeometry(Point.fromLngLat(point.longitude, point.latitude))
                // Labels are 1-based: the first waypoint shows "1" and the fifth shows "5".
                feature.addStringProperty("title", (index + 1).toString())
                feature
            }
            val symbolSource = GeoJsonSource("marker-titles", FeatureCollection.fromFeatures(symbolFeatures))

            val symbolLayer = SymbolLayer("marker-title-symbols", "marker-titles")
                .withProperties(
                    PropertyFactory.textField("{title}"),
                    PropertyFactory.textAnchor(Property.TEXT_ANCHOR_TOP),
                    PropertyFactory.textColor(Color.WHITE),
                    PropertyFactory.textHaloWidth(1f),
                    PropertyFactory.textHaloColor(Color.BLACK)
                )
            // If the style is null, labels are skipped for this draw. The old layer is removed
            // before its source, and the new source is added before its layer, because a Mapbox
            // layer refers to its source by id.
            style?.apply {
                removeLayer("marker-title-symbols")
                removeSource("marker-titles")

                addSource(symbolSource)
                addLayer(symbolLayer)
            }
        }
        // Move map camera to fit the path
        val bounds = DJILatLngBounds.fromLatLngs(points)
        djiMap.moveCamera(
            DJICameraUpdateFactory.newLatLngBounds(
                bounds,
                -1,
                50,
            )
        );
    }

    /**
     * Does nothing when nothing is drawn; it removes only the polyline and markers, and leaves the
     * Mapbox label layer in place.
     */
    private fun clearPolylineAndMarkers() {
        // Clear the polyline
        polyline?.remove()
        polyline = null

        // Clear markers
        markers.forEach { it.remove() }
        markers.clear()
    }

    /**
     * Created on first use from the shared SDK model and keyed store instances.
     */
    private val model: WaypointMapWidgetModel by lazy {
        WaypointMapWidgetModel(
            DJISDKModel.getInstance(),
            ObservableInMemoryKeyedStore.getInstance()
        )
    }


    //region Lifecycle
    override fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            model.setup()
        }
    }

    /**
     * Map objects are removed before the model is cleaned up and before the superclass detaches.
     */
    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            clearPolylineAndMarkers()
            model.cleanup()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Map drawing and toasts run on the main thread, so states are observed there.
     */
    override fun reactToModelChanges() {
        addReaction(
            model.stateFlowable.observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe { state -> handleState(state) }
        )
    }

    private fun handleState(state: WaypointMapWidgetModel.WidgetState) {
        val missionEventValue = state.missionEvent

        when (missionEventValue) {
            is NoMission -> {
                Log.d(logTag, "No mission")
                clearPolylineAndMarkers()
            }
            is GeometryMission -> {
                // The path is redrawn on every state that carries this geometry. The mission is
                // created only while connected, so a geometry received while disconnected is shown
                // first and planned on a later state that has connected set to true.
                drawWaypointPath(missionEventValue.parsedWaypoints)
                if (state.connected) {
                    createMission(missionEventValue)
                }
            }
            is PlannedMission -> {
                // The toast appears only while connected; a PlannedMission received while
                // disconnected leaves the drawn path unchanged.
                if (state.connected) {
                    showLongToast("Mission ready for upload!")
                }
            }
            is ExecutableMission -> {

            }
            is FinishedMission -> {

            }
        }
    }
    //endregion

    override fun getIdealDimensionRatioString(): String? = null
}
