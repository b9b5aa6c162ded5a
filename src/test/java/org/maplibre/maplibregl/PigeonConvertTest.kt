/*
 * Tests PigeonConvert, which turns Pg-prefixed message types into MapLibre camera updates, option
 * setter calls, location engine requests and query filters. nonFiniteReason looks for NaN or
 * infinite values in a camera update and reports coordinates ahead of other numbers.
 * toCameraUpdate scales logical pixels by a density factor. applyMapOptions forwards only the
 * fields that are set to a MapLibreMapOptionsSink, which the test records through a dynamic proxy.
 * toLocationEngineRequest needs an interval, and filters must parse as a single JSON array.
 */
package org.maplibre.maplibregl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.engine.LocationEngineRequest
import java.lang.reflect.Proxy

class PigeonConvertTest {

    private val origin = PgLatLng(0.0, 0.0)
    private val bounds = PgLatLngBounds(PgLatLng(48.0, 11.0), PgLatLng(48.2, 11.4))

    @Test
    fun nonFiniteReasonNamesCoordinatesBeforeScalars() {
        val coordinates = "Latitude and longitude must be finite numbers."
        val scalars = "Zoom, bearing, tilt, offsets and padding must be finite numbers."
        // Both the first field and the target latitude are NaN, yet the coordinate reason is
        // given, so coordinates are checked first.
        val badTarget = PgCameraPosition(Double.NaN, PgLatLng(Double.NaN, 0.0), 0.0, 0.0)
        assertEquals(coordinates, PigeonConvert.nonFiniteReason(PgCameraUpdateNewCameraPosition(badTarget)))
        assertEquals(coordinates, PigeonConvert.nonFiniteReason(
            PgCameraUpdateNewLatLngBounds(bounds.copy(northeast = PgLatLng(1.0, Double.POSITIVE_INFINITY)), PgPadding(0.0, 0.0, 0.0, 0.0))))
        assertEquals(scalars, PigeonConvert.nonFiniteReason(
            PgCameraUpdateNewLatLngBounds(bounds, PgPadding(0.0, Double.NaN, 0.0, 0.0))))
        // A NaN or infinite value in padding, in a zoom focus point or in a scroll offset gives
        // the scalar reason.
        assertEquals(scalars, PigeonConvert.nonFiniteReason(PgCameraUpdateZoomBy(1.0, PgPoint(0.0, Double.NEGATIVE_INFINITY))))
        assertEquals(scalars, PigeonConvert.nonFiniteReason(PgCameraUpdateScrollBy(Double.NaN, 0.0)))
        // Only non-finite values fail: Double.MAX_VALUE is finite, and a zoom-in with no numbers
        // has no reason to report.
        assertNull(PigeonConvert.nonFiniteReason(PgCameraUpdateZoomBy(Double.MAX_VALUE)))
        assertNull(PigeonConvert.nonFiniteReason(PgCameraUpdateZoomIn))
        // isFinite on a quad fails as soon as any one corner has a non-finite coordinate.
        assertTrue(PigeonConvert.isFinite(PgLatLngQuad(origin, origin, origin, origin)))
        assertTrue(!PigeonConvert.isFinite(PgLatLngQuad(origin, origin, PgLatLng(0.0, Double.NaN), origin)))
    }

    @Test
    fun boundsAndZoomAboutAPointConvertLogicalPixels() {
        // With density 2 each side doubles: left 20 becomes 40, top 10 becomes 20, right 40
        // becomes 80 and bottom 30 becomes 60. The expected bounds come from LatLngBounds.from in
        // north, east, south, west order, using the northeast and southwest corners.
        val update = PigeonConvert.toCameraUpdate(
            PgCameraUpdateNewLatLngBounds(bounds, PgPadding(top = 10.0, left = 20.0, bottom = 30.0, right = 40.0)), null, 2f)
        // Padding goes left, top, right, bottom, in physical pixels.
        assertEquals(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(48.2, 11.4, 48.0, 11.0), 40, 20, 80, 60), update)

        // With density 3 the focus point scales from (100, 50) to (300, 150) while the zoom amount
        // 1.5 stays as it is. Without a point the update is a plain zoom-by.
        val zoom = PigeonConvert.toCameraUpdate(PgCameraUpdateZoomBy(1.5, PgPoint(100.0, 50.0)), null, 3f)
            as CameraUpdateFactory.ZoomUpdate
        assertEquals(CameraUpdateFactory.ZoomUpdate.ZOOM_TO_POINT, zoom.type)
        assertEquals(1.5, zoom.zoom, 0.0)
        assertEquals(300f, zoom.x)
        assertEquals(150f, zoom.y)
        val plain = PigeonConvert.toCameraUpdate(PgCameraUpdateZoomBy(1.5), null, 3f) as CameraUpdateFactory.ZoomUpdate
        assertEquals(CameraUpdateFactory.ZoomUpdate.ZOOM_BY, plain.type)
    }

    /** A sink that records each setter it receives with its arguments. */
    private fun recordingSink(calls: MutableList<String>): MapLibreMapOptionsSink =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MapLibreMapOptionsSink::class.java)) { _, method, args ->
            calls += "${method.name}${args.orEmpty().toList()}"
            // The proxy answers every call with null, which fits setters that return nothing. A
            // proxy passes null args for a method with no parameters, hence orEmpty.
            null
        } as MapLibreMapOptionsSink

    @Test
    fun applyMapOptionsPassesOnlyPresentFields() {
        val calls = ArrayList<String>()
        // Density 2 scales the compass margins 4 and 8.5 to 8 and 17, and the colour passes as its
        // Int bits. Null values inside a present wrapper, such as the bounds or the maximum zoom,
        // are still forwarded. Location engine properties with no interval produce no call.
        PigeonConvert.applyMapOptions(
            PgMapOptions(
                locationSource = PgLocationSource.MANUAL,
                cameraTargetBounds = PgCameraTargetBounds(null),
                minMaxZoomPreference = PgMinMaxZoomPreference(3.0, null),
                logoViewPosition = PgViewPosition(2),
                compassViewMargins = PgPoint(4.0, 8.5),
                attributionButtonColor = 0xFF112233,
                locationEngineProperties = PgLocationEngineProperties(),
            ),
            recordingSink(calls),
            2f,
        )
        assertEquals(
            listOf(
                "setLocationSource[manual]",
                "setCameraTargetBounds[null]",
                "setMinMaxZoomPreference[3.0, null]",
                "setLogoViewGravity[2]",
                "setCompassViewMargins[8, 17]",
                "setAttributionButtonColor[${0xFF112233.toInt()}]",
            ),
            calls,
        )
        calls.clear()
        PigeonConvert.applyMapOptions(PgMapOptions(cameraTargetBounds = PgCameraTargetBounds(bounds)), recordingSink(calls), 1f)
        // Present target bounds reach the sink as a MapLibre LatLngBounds.
        assertEquals(listOf("setCameraTargetBounds[${LatLngBounds.from(48.2, 11.4, 48.0, 11.0)}]"), calls)
        calls.clear()
        // An options object with nothing set makes no calls at all.
        PigeonConvert.applyMapOptions(PgMapOptions(), recordingSink(calls), 1f)
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun locationEngineRequestNeedsAnInterval() {
        // Without an interval there is no request, whatever priority is set.
        assertNull(PigeonConvert.toLocationEngineRequest(PgLocationEngineProperties(priority = PgLocationPriority(1))))
        val request = PigeonConvert.toLocationEngineRequest(
            PgLocationEngineProperties(interval = 500, priority = PgLocationPriority(LocationEngineRequest.PRIORITY_LOW_POWER), displacement = 2.5))!!
        assertEquals(500L, request.interval)
        assertEquals(LocationEngineRequest.PRIORITY_LOW_POWER, request.priority)
        assertEquals(2.5f, request.displacement)
        val defaults = PigeonConvert.toLocationEngineRequest(PgLocationEngineProperties(interval = 500))!!
        // An unset priority keeps the builder's default.
        assertEquals(LocationEngineRequest.Builder(500).build().priority, defaults.priority)
    }

    @Test
    fun filtersParseOneJsonArrayOrNothing() {
        // A JSON array passes through and prints back as the same array text.
        assertEquals("[\"==\", \"kind\", \"road\"]",
            PigeonConvert.toQueryFilter("[\"==\", \"kind\", \"road\"]").toString())
        // Valid JSON that is not an array gives null, and so does a null filter.
        assertNull(PigeonConvert.toQueryFilter("{\"a\": 1}"))
        assertNull(PigeonConvert.toQueryFilter(null))
        // Truncated JSON, trailing text after the array and an empty string all throw
        // IllegalArgumentException with the same message.
        for (bad in listOf("[\"==\",", "[1] x", "")) {
            val e = assertThrows(IllegalArgumentException::class.java) { PigeonConvert.parseFilterJson(bad) }
            assertEquals(PigeonConvert.FILTER_NOT_JSON, e.message)
        }
    }
}
