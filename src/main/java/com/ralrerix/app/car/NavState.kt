/*
 * Turns a loosely typed map into a typed guidance snapshot. `from` is the only decoder. It reads
 * each key through two private helpers that turn wrong-typed, non-finite or blank values into
 * null, so a payload with missing or odd keys still decodes. Lane entries are decoded one by one,
 * and non-map items are skipped.
 */
package com.ralrerix.app.car

/**
 * Immutable snapshot of the active-guidance state, decoded from the map the
 * bridge emits. Everything is nullable/defaulted so a partial payload
 * can't crash the screens — they just render the parts that are present.
 *
 * Times are unix epoch milliseconds ([etaEpochMs]).
 */
data class NavState(
    val active: Boolean = false,
    val simulated: Boolean = false,
    val lat: Double? = null,
    val lon: Double? = null,
    val heading: Double? = null,
    val speedKmh: Double? = null,
    val limit: Int? = null,
    // Current upcoming maneuver.
    val type: String? = null,
    val modifier: String? = null,
    val exit: Int? = null,
    val street: String? = null,
    val instruction: String? = null,
    val distanceM: Double? = null,
    // Maneuver after the immediate one.
    val thenType: String? = null,
    val thenModifier: String? = null,
    // Totals.
    val remainingM: Double? = null,
    val remainingS: Double? = null,
    val etaEpochMs: Long? = null,
    val lanes: List<LaneInfo> = emptyList(),
    // Flags.
    val rerouting: Boolean = false,
    val arrived: Boolean = false,
    val muted: Boolean = false,
    val aheadKind: String? = null,
    val aheadM: Double? = null,
    val cameraM: Double? = null,
    val mode: String? = null,
) {
    /**
     * True only when both coordinates decoded, while heading and speed may still be null.
     */
    val hasPosition: Boolean get() = lat != null && lon != null

    companion object {
        /**
         * The same instance is returned for every null or inactive reading.
         */
        val IDLE = NavState()

        /** Decode the raw map into typed state; anything not marked active yields [IDLE]. */
        fun from(reading: Map<*, *>?): NavState {
            // Only the Boolean true counts as active, so a string "true" or the number 1 yields
            // IDLE and every other key is ignored.
            if (reading == null || reading["active"] != true) return IDLE
            // Flags compare with == true, so a missing or non-Boolean value becomes false.
            // Whole-number fields are read as doubles and truncated, so a limit of 49.9 becomes
            // 49.
            return NavState(
                active = true,
                simulated = reading["simulated"] == true,
                lat = reading.readDouble("lat"),
                lon = reading.readDouble("lon"),
                heading = reading.readDouble("heading"),
                speedKmh = reading.readDouble("speedKmh"),
                limit = reading.readDouble("limit")?.toInt(),
                type = reading.readString("type"),
                modifier = reading.readString("modifier"),
                exit = reading.readDouble("exit")?.toInt(),
                street = reading.readString("street"),
                instruction = reading.readString("instruction"),
                distanceM = reading.readDouble("distanceM"),
                thenType = reading.readString("thenType"),
                thenModifier = reading.readString("thenModifier"),
                remainingM = reading.readDouble("remainingM"),
                remainingS = reading.readDouble("remainingS"),
                etaEpochMs = reading.readDouble("etaEpochMs")?.toLong(),
                lanes = (reading["lanes"] as? List<*> ?: emptyList<Any>()).mapNotNull { item ->
                    val m = item as? Map<*, *> ?: return@mapNotNull null
                    // Only String indications are kept, so ind = ["left", 3, null] becomes
                    // ["left"], and a missing ind gives an empty list.
                    LaneInfo(
                        indications = (m["ind"] as? List<*> ?: emptyList<Any>()).mapNotNull { it as? String },
                        valid = m["valid"] == true,
                        guessed = m["guessed"] == true,
                    )
                },
                rerouting = reading["rerouting"] == true,
                arrived = reading["arrived"] == true,
                muted = reading["muted"] == true,
                aheadKind = reading.readString("aheadKind"),
                aheadM = reading.readDouble("aheadM"),
                cameraM = reading.readDouble("cameraM"),
                mode = reading.readString("mode"),
            )
        }

        /**
         * Any Number type is accepted, so an Int 40 reads as 40.0, while NaN or infinity reads as
         * null.
         */
        private fun Map<*, *>.readDouble(k: String): Double? = (this[k] as? Number)?.toDouble()?.takeIf { !it.isNaN() && !it.isInfinite() }
        /**
         * Blank text such as "  " reads as null, so screens treat it as absent.
         */
        private fun Map<*, *>.readString(k: String): String? = (this[k] as? String)?.takeIf { it.isNotBlank() }
    }
}
