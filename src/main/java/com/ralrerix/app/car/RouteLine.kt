/*
 * Turns a loosely typed map into a RouteLine. It reads a flat "points" list of alternating
 * latitude and longitude values into two parallel arrays, and returns null for a null map.
 */
package com.ralrerix.app.car

/**
 * A route geometry: decoded geographic points plus the geometry version and
 * the routing mode.
 */
class RouteLine(
    val version: Int,
    val mode: String?,
    val lats: DoubleArray,
    val lons: DoubleArray,
) {
    val size: Int get() = lats.size

    companion object {
        fun from(raw: Map<*, *>?): RouteLine? {
            if (raw == null) return null
            val pts = (raw["points"] as? List<*>).orEmpty()
            // An odd trailing value is dropped: 5 values give 2 points. Non-numeric entries become
            // 0.0.
            val n = pts.size / 2
            val lats = DoubleArray(n)
            val lons = DoubleArray(n)
            for (i in 0 until n) {
                lats[i] = (pts[i * 2] as? Number)?.toDouble() ?: 0.0
                lons[i] = (pts[i * 2 + 1] as? Number)?.toDouble() ?: 0.0
            }
            // A missing version becomes 0, and a non-string mode becomes null.
            val version = (raw["version"] as? Number)?.toInt() ?: 0
            val mode = raw["mode"] as? String
            return RouteLine(version, mode, lats, lons)
        }
    }
}
