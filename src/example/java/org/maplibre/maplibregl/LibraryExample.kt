/*
 * Feeds hand-built Pg values through PigeonConvert's converters and prints each result.
 * applyMapOptions gets a reflection proxy that implements MapLibreMapOptionsSink and prints every
 * setter call with its arguments.
 */
package org.maplibre.maplibregl

import org.junit.Test
import java.lang.reflect.Proxy

/** Calls PigeonConvert on input it makes and prints the results. Run with `mvn -q test -Plibrary-example`. */
class LibraryExample {

    @Test
    fun convert() {
        val bounds = PgLatLngBounds(PgLatLng(48.1, 11.5), PgLatLng(48.2, 11.7))
        // The arguments are bearing 30, the target, tilt 45 and zoom 14, in the constructor's
        // order.
        println("camera: " + PigeonConvert.toCameraPosition(PgCameraPosition(30.0, PgLatLng(48.14, 11.58), 45.0, 14.0)))
        println("bounds: " + PigeonConvert.toLatLngBounds(bounds))
        // An infinite zoom, to show the reason that nonFiniteReason gives.
        val bad = PgCameraUpdateNewLatLngZoom(PgLatLng(48.14, 11.58), Double.POSITIVE_INFINITY)
        println("non-finite zoom: " + PigeonConvert.nonFiniteReason(bad))
        // No map is passed; the focus is in logical pixels, and 2f is the density.
        println("zoom about (100, 40) at density 2: " +
            PigeonConvert.toCameraUpdate(PgCameraUpdateZoomBy(1.0, PgPoint(100.0, 40.0)), null, 2f))

        // The library's caller implements the sink; this one prints what it receives.
        val sink = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MapLibreMapOptionsSink::class.java)) { _, m, args ->
            println("sink." + m.name + args.orEmpty().toList())
        } as MapLibreMapOptionsSink
        // Five options are set; the rest stay null, which PgMapOptions treats as left as they are.
        PigeonConvert.applyMapOptions(
            PgMapOptions(
                cameraTargetBounds = PgCameraTargetBounds(bounds),
                compassEnabled = false,
                minMaxZoomPreference = PgMinMaxZoomPreference(4.0, 18.0),
                logoViewMargins = PgPoint(8.0, 12.0),
                locationEngineProperties = PgLocationEngineProperties(interval = 1000, displacement = 5.0),
            ),
            sink,
            2f,
        )
        println("filter: " + PigeonConvert.toQueryFilter("[\"==\", [\"get\", \"class\"], \"motorway\"]"))
    }
}
