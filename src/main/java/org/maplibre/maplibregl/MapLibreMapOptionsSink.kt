/*
 * Decoded options arrive as platform values: a LatLngBounds, a LocationEngineRequest, a
 * LocationPuckStyle, and plain ints for modes, gravities and colours. There is one setter for each
 * field of PgMapOptions.
 */
package org.maplibre.maplibregl

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.engine.LocationEngineRequest

/** Receives the map options that PigeonConvert.applyMapOptions decodes; the library's caller implements it. */
interface MapLibreMapOptionsSink {
    fun setLocationEngineProperties(request: LocationEngineRequest)
    /**
     * Takes the source as a string, not as a PgLocationSource.
     */
    fun setLocationSource(source: String)
    /**
     * Null means no bounds, since PgCameraTargetBounds wraps a nullable value.
     */
    fun setCameraTargetBounds(bounds: LatLngBounds?)
    fun setCompassEnabled(enabled: Boolean)
    fun setStyleString(styleString: String)
    /**
     * Either limit may be null, as in PgMinMaxZoomPreference.
     */
    fun setMinMaxZoomPreference(min: Float?, max: Float?)
    fun setRotateGesturesEnabled(enabled: Boolean)
    fun setScrollGesturesEnabled(enabled: Boolean)
    fun setTiltGesturesEnabled(enabled: Boolean)
    /**
     * Gets the raw value that PgPanInertia carries.
     */
    fun setPanInertia(raw: Int)
    fun setTrackCameraPosition(track: Boolean)
    fun setZoomGesturesEnabled(enabled: Boolean)
    fun setDoubleClickZoomEnabled(enabled: Boolean)
    fun setMyLocationEnabled(enabled: Boolean)
    fun setMyLocationTrackingMode(mode: Int)
    fun setMyLocationRenderMode(mode: Int)
    fun setMyLocationStyle(style: LocationPuckStyle)
    fun setLogoEnabled(enabled: Boolean)
    fun setLogoViewGravity(gravity: Int)
    /**
     * Margins arrive as ints, while PgPoint holds them as doubles in logical pixels.
     */
    fun setLogoViewMargins(x: Int, y: Int)
    fun setCompassGravity(gravity: Int)
    fun setCompassViewMargins(x: Int, y: Int)
    fun setAttributionEnabled(enabled: Boolean)
    fun setAttributionButtonGravity(gravity: Int)
    fun setAttributionButtonMargins(x: Int, y: Int)
    /**
     * Colours are ARGB ints, while PgMapOptions carries them as Longs.
     */
    fun setAttributionButtonColor(color: Int)
    fun setForegroundLoadColor(color: Int)
    fun setTranslucentTextureSurface(translucent: Boolean)
    fun setFeatureTapsTriggersMapClick(enabled: Boolean)
    fun setSymbolPlacementTransitionsEnabled(enabled: Boolean)
}
