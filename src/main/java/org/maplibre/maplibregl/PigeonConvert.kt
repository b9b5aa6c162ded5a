/*
 * Turns Pigeon message objects into MapLibre Android geometry, camera and location types, and
 * applies decoded map options to a sink one field at a time. The finiteness checks (isFinite,
 * nonFiniteReason) are separate from conversion: toCameraUpdate and the to* helpers copy numbers
 * through unchecked, so a caller must validate first to keep NaN or Infinity out of MapLibre.
 * Pixel-based camera updates and margins take a screen density, and camera updates that depend on
 * the current view get the nullable map passed on to Convert. Filter strings are parsed as one
 * strict JSON value, and only arrays become filter expressions.
 */
package org.maplibre.maplibregl

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.IOException
import java.io.StringReader

import kotlin.jvm.JvmStatic
import kotlin.math.abs

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.expressions.Expression

/**
 * Conversions between Pigeon-generated data classes ([PgLatLng],
 * [PgCameraPosition], [PgLatLngBounds], [PgLatLngQuad], [PgCameraUpdate], ...)
 * and MapLibre GL (Android) types.
 *
 * Options decoded from [PgMapOptions] are applied through a [MapLibreMapOptionsSink].
 */
@Suppress("TooManyFunctions")
object PigeonConvert {

    /**
     * Copies latitude and longitude unchanged, with no range or finiteness check.
     */
    @JvmStatic
    fun toLatLng(latLng: PgLatLng): LatLng =
        LatLng(latLng.latitude, latLng.longitude)

    /**
     * Both corners pass through toLatLng unchecked; nonFiniteReason is what inspects southwest and
     * northeast for a bounds update.
     */
    @JvmStatic
    fun toLatLngBounds(bounds: PgLatLngBounds): LatLngBounds =
        LatLngBounds.Builder()
            .include(toLatLng(bounds.southwest))
            .include(toLatLng(bounds.northeast))
            .build()

    /**
     * Arguments go clockwise from top-left, which is the order the LatLngQuad constructor receives
     * them and the order isFinite(quad) checks them.
     */
    @JvmStatic
    fun toLatLngQuad(quad: PgLatLngQuad): LatLngQuad =
        LatLngQuad(
            toLatLng(quad.topLeft),
            toLatLng(quad.topRight),
            toLatLng(quad.bottomRight),
            toLatLng(quad.bottomLeft),
        )

    /**
     * Bearing, tilt and zoom are copied as given; only nonFiniteReason checks them and the target
     * for finiteness.
     */
    @JvmStatic
    fun toCameraPosition(position: PgCameraPosition): CameraPosition =
        CameraPosition.Builder()
            .bearing(position.bearing)
            .target(toLatLng(position.target))
            .tilt(position.tilt)
            .zoom(position.zoom)
            .build()

    /**
     * Pre-flight check that both coordinates of [latLng] are finite, so that
     * invalid values can be rejected before they reach MapLibre.
     */
    @JvmStatic
    fun isFinite(latLng: PgLatLng): Boolean =
        StyleChecks.isFinite(latLng.latitude, latLng.longitude)

    /**
     * Stops at the first non-finite corner, so one bad corner rejects the whole quad.
     */
    @JvmStatic
    fun isFinite(quad: PgLatLngQuad): Boolean =
        listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft).all(::isFinite)

    /**
     * Returns a non-null reason iff [update] contains any non-finite fields:
     * coordinates first, then zoom/bearing/tilt/offsets/padding.
     */
    @JvmStatic
    @Suppress("CyclomaticComplexMethod")
    fun nonFiniteReason(update: PgCameraUpdate): String? {
        // Both when expressions have no else branch, so a new PgCameraUpdate variant will not
        // compile until it is added to each list here.
        val points = when (update) {
            is PgCameraUpdateNewCameraPosition -> listOf(update.cameraPosition.target)
            is PgCameraUpdateNewLatLng -> listOf(update.latLng)
            is PgCameraUpdateNewLatLngBounds -> listOf(update.bounds.southwest, update.bounds.northeast)
            is PgCameraUpdateNewLatLngZoom -> listOf(update.latLng)
            is PgCameraUpdateScrollBy,
            is PgCameraUpdateZoomBy,
            is PgCameraUpdateZoomIn,
            is PgCameraUpdateZoomOut,
            is PgCameraUpdateZoomTo,
            is PgCameraUpdateBearingTo,
            is PgCameraUpdateTiltTo,
            -> emptyList()
        }
        // Coordinates are checked before scalars, so an update with both a NaN latitude and an
        // infinite zoom reports the coordinate message.
        if (!points.all(::isFinite)) return "Latitude and longitude must be finite numbers."

        // Gathers each variant's numeric fields other than coordinates.
        val scalars = when (update) {
            is PgCameraUpdateNewCameraPosition -> with(update.cameraPosition) {
                // The target was already checked with the coordinates above, so only bearing, tilt
                // and zoom remain.
                listOf(bearing, tilt, zoom)
            }
            is PgCameraUpdateNewLatLngBounds -> with(update.padding) {
                listOf(top, left, bottom, right)
            }
            is PgCameraUpdateNewLatLngZoom -> listOf(update.zoom)
            is PgCameraUpdateScrollBy -> listOf(update.dx, update.dy)
            is PgCameraUpdateZoomBy -> buildList {
                add(update.amount)
                // Without a focus point, only the zoom amount is checked.
                update.focus?.let {
                    add(it.x); add(it.y)
                }
            }
            is PgCameraUpdateZoomTo -> listOf(update.zoom)
            is PgCameraUpdateBearingTo -> listOf(update.bearing)
            is PgCameraUpdateTiltTo -> listOf(update.tilt)
            is PgCameraUpdateZoomIn,
            is PgCameraUpdateZoomOut,
            is PgCameraUpdateNewLatLng,
            -> emptyList()
        }
        // Double.MAX_VALUE catches Infinity and NaN (NaN comparisons are false)
        // without false-tripping on legitimately large finite values like Double.MAX_VALUE.
        if (!scalars.all { abs(it) <= Double.MAX_VALUE }) {
            // For example, padding.top = Infinity fails the check above because abs(Infinity) >
            // Double.MAX_VALUE.
            return "Zoom, bearing, tilt, offsets and padding must be finite numbers."
        }
        // Null means every checked number is finite; ZoomIn, ZoomOut and NewLatLng have no
        // scalars, so they pass once their coordinates pass.
        return null
    }

    /**
     * Only the bounds, scrollBy and focused zoomBy variants use map and density, and they hand
     * both to Convert. Padding is passed in left, top, right, bottom order, not the top, left,
     * bottom, right order nonFiniteReason lists. A zoomBy without a focus point falls back to the
     * plain factory zoomBy. No finiteness check happens here.
     */
    @JvmStatic
    @Suppress("CyclomaticComplexMethod")
    fun toCameraUpdate(update: PgCameraUpdate, map: MapLibreMap?, density: Float): CameraUpdate =
        when (update) {
            is PgCameraUpdateNewCameraPosition ->
                CameraUpdateFactory.newCameraPosition(toCameraPosition(update.cameraPosition))
            is PgCameraUpdateNewLatLng ->
                CameraUpdateFactory.newLatLng(toLatLng(update.latLng))
            is PgCameraUpdateNewLatLngBounds ->
                Convert.toBoundsCameraUpdate(
                    map,
                    toLatLngBounds(update.bounds),
                    update.padding.left,
                    update.padding.top,
                    update.padding.right,
                    update.padding.bottom,
                    density,
                )
            is PgCameraUpdateNewLatLngZoom ->
                CameraUpdateFactory.newLatLngZoom(toLatLng(update.latLng), update.zoom)
            is PgCameraUpdateScrollBy ->
                Convert.scrollBy(map, update.dx, update.dy, density)
            is PgCameraUpdateZoomBy ->
                update.focus?.let { focus ->
                    Convert.zoomBy(map, update.amount, focus.x, focus.y, density)
                } ?: CameraUpdateFactory.zoomBy(update.amount)
            is PgCameraUpdateZoomIn -> CameraUpdateFactory.zoomIn()
            is PgCameraUpdateZoomOut -> CameraUpdateFactory.zoomOut()
            is PgCameraUpdateZoomTo -> CameraUpdateFactory.zoomTo(update.zoom)
            is PgCameraUpdateBearingTo -> CameraUpdateFactory.bearingTo(update.bearing)
            is PgCameraUpdateTiltTo -> CameraUpdateFactory.tiltTo(update.tilt)
        }

    // MARK: - MapOptionsSink (initial MapLibreMapOptions -> view)

    private fun Float.pixels(value: Double): Int = Convert.toPixels(value, this)

    /**
     * Applies a decoded [PgMapOptions] to a [MapLibreMapOptionsSink]. Only
     * non-null fields are applied, so partial options are permitted.
     * [density] converts the logical-pixel margin fields to physical pixels
     * (`Convert.toPixels(x, density)`).
     */
    @JvmStatic
    @Suppress("CyclomaticComplexMethod")
    fun applyMapOptions(options: PgMapOptions, sink: MapLibreMapOptionsSink, density: Float) {
        // When the properties have no interval, toLocationEngineRequest returns null and the sink
        // is not called at all.
        options.locationEngineProperties?.let { props ->
            toLocationEngineRequest(props)?.let(sink::setLocationEngineProperties)
        }
        // Each enum value maps to a fixed lowercase string, and the when has no else, so a new
        // PgLocationSource value will not compile until it is mapped.
        options.locationSource?.let {
            sink.setLocationSource(
                when (it) {
                    PgLocationSource.PLATFORM -> "platform"
                    PgLocationSource.MANUAL -> "manual"
                },
            )
        }
        // An absent field leaves the sink untouched, but a present field whose inner bounds are
        // null calls the sink with null.
        options.cameraTargetBounds?.let { bounds ->
            sink.setCameraTargetBounds(bounds.bounds?.let(PigeonConvert::toLatLngBounds))
        }
        options.compassEnabled?.let(sink::setCompassEnabled)
        options.styleString?.let(sink::setStyleString)
        // Either limit may be null on its own; each present value is narrowed from Double to
        // Float.
        options.minMaxZoomPreference?.let { pref ->
            sink.setMinMaxZoomPreference(
                pref.minZoom?.toFloat(),
                pref.maxZoom?.toFloat(),
            )
        }
        options.rotateGesturesEnabled?.let(sink::setRotateGesturesEnabled)
        options.scrollGesturesEnabled?.let(sink::setScrollGesturesEnabled)
        options.tiltGesturesEnabled?.let(sink::setTiltGesturesEnabled)
        // Enum-typed options are passed as their raw values.
        options.panInertia?.let { sink.setPanInertia(it.raw) }
        options.trackCameraPosition?.let(sink::setTrackCameraPosition)
        options.zoomGesturesEnabled?.let(sink::setZoomGesturesEnabled)
        options.doubleClickZoomEnabled?.let(sink::setDoubleClickZoomEnabled)
        options.myLocationEnabled?.let(sink::setMyLocationEnabled)
        options.myLocationTrackingMode?.let { sink.setMyLocationTrackingMode(it.raw) }
        options.myLocationRenderMode?.let { sink.setMyLocationRenderMode(it.raw) }
        options.myLocationStyle?.let { sink.setMyLocationStyle(LocationPuckStyle.from(it)) }
        options.logoEnabled?.let(sink::setLogoEnabled)
        options.logoViewPosition?.let { sink.setLogoViewGravity(it.raw) }
        // Margins arrive in logical pixels and are turned into physical pixels with density before
        // reaching the sink.
        options.logoViewMargins?.let {
            sink.setLogoViewMargins(density.pixels(it.x), density.pixels(it.y))
        }
        options.compassViewPosition?.let { sink.setCompassGravity(it.raw) }
        options.compassViewMargins?.let {
            sink.setCompassViewMargins(density.pixels(it.x), density.pixels(it.y))
        }
        options.attributionEnabled?.let(sink::setAttributionEnabled)
        options.attributionButtonPosition?.let { sink.setAttributionButtonGravity(it.raw) }
        options.attributionButtonMargins?.let {
            sink.setAttributionButtonMargins(density.pixels(it.x), density.pixels(it.y))
        }
        // Color values are narrowed with toInt() before being handed to the sink.
        options.attributionButtonColor?.let { sink.setAttributionButtonColor(it.toInt()) }
        options.foregroundLoadColor?.let { sink.setForegroundLoadColor(it.toInt()) }
        options.translucentTextureSurface?.let(sink::setTranslucentTextureSurface)
        options.featureTapsTriggersMapClick?.let(sink::setFeatureTapsTriggersMapClick)
        options.symbolPlacementTransitionsEnabled?.let(sink::setSymbolPlacementTransitionsEnabled)
    }

    /**
     * Builds a [LocationEngineRequest] from the Pigeon properties; `null` when no interval is set.
     */
    @JvmStatic
    fun toLocationEngineRequest(properties: PgLocationEngineProperties): LocationEngineRequest? {
        // The interval is required to start the builder, so without one no request is built;
        // priority and displacement are applied only when present.
        val interval = properties.interval ?: return null
        val builder = LocationEngineRequest.Builder(interval)
        properties.priority?.let { builder.setPriority(it.raw) }
        properties.displacement?.let { builder.setDisplacement(it.toFloat()) }
        return builder.build()
    }

    /** Parses [filter] as JSON and converts a JSON array into a filter [Expression]; null otherwise. */
    @JvmStatic
    fun toQueryFilter(filter: String?): Expression? {
        // A null filter means no filter, whereas a non-null string that is not valid JSON throws
        // from parseFilterJson.
        if (filter == null) return null
        val element = parseFilterJson(filter)
        // Valid JSON that is not an array, such as an object, number or string, yields null
        // instead of an error.
        return if (element.isJsonArray) {
            MapLibreMapController.toFilterExpression(element)
        } else {
            null
        }
    }

    /** Parses [filter] as a single JSON value; throws [IllegalArgumentException] if it is not valid JSON. */
    @JvmStatic
    fun parseFilterJson(filter: String): JsonElement {
        // IO and parse failures are both swallowed here so that every kind of bad input ends in
        // the same IllegalArgumentException.
        try {
            val reader = JsonReader(StringReader(filter))
            // Reads exactly one JSON value from the start of the string.
            val element = jsonElementAdapter.read(reader)
            // Requiring END_DOCUMENT rejects trailing content, so "[1] [2]" fails even though
            // "[1]" parses.
            if (reader.peek() == JsonToken.END_DOCUMENT) {
                return element!!
            }
        } catch (_: IOException) {
            // fallthrough into IllegalArgumentException
        } catch (_: JsonParseException) {
            // fallthrough into IllegalArgumentException
        }
        // Reached both when parsing throws and when text remains after the first value.
        throw IllegalArgumentException(FILTER_NOT_JSON)
    }

    /**
     * A single adapter is created once and reused on every parse.
     */
    private val jsonElementAdapter = Gson().getAdapter(JsonElement::class.java)
    /**
     * Shared message for every filter-parse failure, kept in one place so callers can match it.
     */
    const val FILTER_NOT_JSON = "Not valid JSON."
}
