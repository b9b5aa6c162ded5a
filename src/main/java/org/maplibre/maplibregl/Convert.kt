package org.maplibre.maplibregl

import android.graphics.Point
import android.graphics.PointF
import com.google.gson.JsonElement
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.expressions.Expression

/** Camera updates from values given in logical pixels. */
object Convert {

    fun toPixels(value: Double, density: Float): Int = (value * density).toInt()

    fun toBoundsCameraUpdate(
        map: MapLibreMap?,
        bounds: LatLngBounds,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
        density: Float,
    ): CameraUpdate = CameraUpdateFactory.newLatLngBounds(
        bounds,
        toPixels(left, density),
        toPixels(top, density),
        toPixels(right, density),
        toPixels(bottom, density),
    )

    /** Zooms by [amount] about the point ([x], [y]). */
    fun zoomBy(map: MapLibreMap?, amount: Double, x: Double, y: Double, density: Float): CameraUpdate =
        CameraUpdateFactory.zoomBy(amount, Point(toPixels(x, density), toPixels(y, density)))

    /** Moves the camera's target by ([dx], [dy]) on the screen, worked out on the map's projection. */
    fun scrollBy(map: MapLibreMap?, dx: Double, dy: Double, density: Float): CameraUpdate {
        val projection = checkNotNull(map) { "scrolling needs the map" }.projection
        val target = checkNotNull(map.cameraPosition.target) { "the camera has no target" }
        val point: PointF = projection.toScreenLocation(target)
        point.offset((dx * density).toFloat(), (dy * density).toFloat())
        return CameraUpdateFactory.newLatLng(projection.fromScreenLocation(point))
    }
}

object StyleChecks {
    fun isFinite(lat: Double, lon: Double): Boolean = lat.isFinite() && lon.isFinite()
}

/** The location puck's colours, as the map's location component takes them (ARGB ints). */
data class LocationPuckStyle(
    val foregroundTintColor: Int?,
    val backgroundTintColor: Int?,
    val bearingTintColor: Int?,
    val accuracyColor: Int?,
) {
    companion object {
        fun from(style: PgLocationPuckStyle) = LocationPuckStyle(
            style.foregroundColor?.toInt(),
            style.backgroundColor?.toInt(),
            style.bearingColor?.toInt(),
            style.accuracyColor?.toInt(),
        )
    }
}

object MapLibreMapController {
    /** A filter expression from its JSON form. */
    fun toFilterExpression(filter: JsonElement): Expression = Expression.Converter.convert(filter)
}
