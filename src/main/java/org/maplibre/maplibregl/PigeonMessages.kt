package org.maplibre.maplibregl

// The data types that the Dart side's Pigeon messages decode into, as PigeonConvert reads them.

data class PgLatLng(val latitude: Double, val longitude: Double)

data class PgLatLngBounds(val southwest: PgLatLng, val northeast: PgLatLng)

data class PgLatLngQuad(
    val topLeft: PgLatLng,
    val topRight: PgLatLng,
    val bottomRight: PgLatLng,
    val bottomLeft: PgLatLng,
)

data class PgCameraPosition(val bearing: Double, val target: PgLatLng, val tilt: Double, val zoom: Double)

/** A point or margin in logical pixels. */
data class PgPoint(val x: Double, val y: Double)

/** Padding in logical pixels. */
data class PgPadding(val top: Double, val left: Double, val bottom: Double, val right: Double)

sealed class PgCameraUpdate

data class PgCameraUpdateNewCameraPosition(val cameraPosition: PgCameraPosition) : PgCameraUpdate()

data class PgCameraUpdateNewLatLng(val latLng: PgLatLng) : PgCameraUpdate()

data class PgCameraUpdateNewLatLngBounds(val bounds: PgLatLngBounds, val padding: PgPadding) : PgCameraUpdate()

data class PgCameraUpdateNewLatLngZoom(val latLng: PgLatLng, val zoom: Double) : PgCameraUpdate()

data class PgCameraUpdateScrollBy(val dx: Double, val dy: Double) : PgCameraUpdate()

/** Zoom by [amount], about [focus] when there is one, else about the centre. */
data class PgCameraUpdateZoomBy(val amount: Double, val focus: PgPoint? = null) : PgCameraUpdate()

data object PgCameraUpdateZoomIn : PgCameraUpdate()

data object PgCameraUpdateZoomOut : PgCameraUpdate()

data class PgCameraUpdateZoomTo(val zoom: Double) : PgCameraUpdate()

data class PgCameraUpdateBearingTo(val bearing: Double) : PgCameraUpdate()

data class PgCameraUpdateTiltTo(val tilt: Double) : PgCameraUpdate()

enum class PgLocationSource { PLATFORM, MANUAL }

// Enum-like options travel as their raw values.
@JvmInline value class PgPanInertia(val raw: Int)

@JvmInline value class PgMyLocationTrackingMode(val raw: Int)

@JvmInline value class PgMyLocationRenderMode(val raw: Int)

/** A corner of the map view, as a gravity. */
@JvmInline value class PgViewPosition(val raw: Int)

/** A LocationEngineRequest priority. */
@JvmInline value class PgLocationPriority(val raw: Int)

data class PgLocationEngineProperties(
    val interval: Long? = null,
    val priority: PgLocationPriority? = null,
    val displacement: Double? = null,
)

/** A wrapper, so that "no bounds" can be told apart from "bounds not given". */
data class PgCameraTargetBounds(val bounds: PgLatLngBounds?)

data class PgMinMaxZoomPreference(val minZoom: Double?, val maxZoom: Double?)

/** The location puck's colours as ARGB. */
data class PgLocationPuckStyle(
    val foregroundColor: Long? = null,
    val backgroundColor: Long? = null,
    val bearingColor: Long? = null,
    val accuracyColor: Long? = null,
)

/** Initial map options; an absent (null) field is left as it is. */
data class PgMapOptions(
    val locationEngineProperties: PgLocationEngineProperties? = null,
    val locationSource: PgLocationSource? = null,
    val cameraTargetBounds: PgCameraTargetBounds? = null,
    val compassEnabled: Boolean? = null,
    val styleString: String? = null,
    val minMaxZoomPreference: PgMinMaxZoomPreference? = null,
    val rotateGesturesEnabled: Boolean? = null,
    val scrollGesturesEnabled: Boolean? = null,
    val tiltGesturesEnabled: Boolean? = null,
    val panInertia: PgPanInertia? = null,
    val trackCameraPosition: Boolean? = null,
    val zoomGesturesEnabled: Boolean? = null,
    val doubleClickZoomEnabled: Boolean? = null,
    val myLocationEnabled: Boolean? = null,
    val myLocationTrackingMode: PgMyLocationTrackingMode? = null,
    val myLocationRenderMode: PgMyLocationRenderMode? = null,
    val myLocationStyle: PgLocationPuckStyle? = null,
    val logoEnabled: Boolean? = null,
    val logoViewPosition: PgViewPosition? = null,
    val logoViewMargins: PgPoint? = null,
    val compassViewPosition: PgViewPosition? = null,
    val compassViewMargins: PgPoint? = null,
    val attributionEnabled: Boolean? = null,
    val attributionButtonPosition: PgViewPosition? = null,
    val attributionButtonMargins: PgPoint? = null,
    val attributionButtonColor: Long? = null,
    val foregroundLoadColor: Long? = null,
    val translucentTextureSurface: Boolean? = null,
    val featureTapsTriggersMapClick: Boolean? = null,
    val symbolPlacementTransitionsEnabled: Boolean? = null,
)
