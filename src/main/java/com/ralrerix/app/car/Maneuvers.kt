package com.ralrerix.app.car

import androidx.car.app.navigation.model.LaneDirection
import androidx.car.app.navigation.model.Maneuver

/**
 * Maps the routing engine's step strings (OSRM style: a type such as "turn" or "roundabout", a
 * modifier such as "slight left", an exit number) onto the car app library's maneuver types and
 * lane shapes, and tells the screens and icons how to treat each type. Roundabouts are driven
 * counter-clockwise, as in right-hand traffic.
 */
object Maneuvers {

    /** Arrow angle of each modifier and lane indication: 0 = ahead, +90 right, -90 left. */
    private val angles = mapOf(
        "uturn" to -180f,
        "sharp left" to -135f,
        "left" to -90f,
        "slight left" to -45f,
        "straight" to 0f,
        "none" to 0f,
        "slight right" to 45f,
        "right" to 90f,
        "sharp right" to 135f,
    )

    fun type(type: String?, modifier: String?, exit: Int?): Int = when (type) {
        "depart" -> Maneuver.TYPE_DEPART
        "arrive" -> when (modifier) {
            "left", "slight left", "sharp left" -> Maneuver.TYPE_DESTINATION_LEFT
            "right", "slight right", "sharp right" -> Maneuver.TYPE_DESTINATION_RIGHT
            "straight" -> Maneuver.TYPE_DESTINATION_STRAIGHT
            else -> Maneuver.TYPE_DESTINATION
        }
        "continue", "new name" -> if (modifier == null) Maneuver.TYPE_STRAIGHT else turn(modifier)
        "turn", "end of road" -> turn(modifier)
        "merge" -> when (side(modifier)) {
            -1 -> Maneuver.TYPE_MERGE_LEFT
            1 -> Maneuver.TYPE_MERGE_RIGHT
            else -> Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED
        }
        "on ramp" -> when (modifier) {
            "uturn" -> Maneuver.TYPE_ON_RAMP_U_TURN_LEFT
            "sharp left" -> Maneuver.TYPE_ON_RAMP_SHARP_LEFT
            "left" -> Maneuver.TYPE_ON_RAMP_NORMAL_LEFT
            "slight left" -> Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT
            "sharp right" -> Maneuver.TYPE_ON_RAMP_SHARP_RIGHT
            "right" -> Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT
            else -> Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT
        }
        "off ramp" -> when (modifier) {
            "left", "sharp left" -> Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT
            "slight left" -> Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT
            "right", "sharp right" -> Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT
            else -> Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT
        }
        "fork" -> when (side(modifier)) {
            -1 -> Maneuver.TYPE_FORK_LEFT
            1 -> Maneuver.TYPE_FORK_RIGHT
            else -> Maneuver.TYPE_STRAIGHT
        }
        // Without an exit number only the entry can be shown.
        "roundabout", "rotary" ->
            if (exit != null) Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE
            else Maneuver.TYPE_ROUNDABOUT_ENTER_CCW
        "exit roundabout", "exit rotary" -> Maneuver.TYPE_ROUNDABOUT_EXIT_CCW
        else -> Maneuver.TYPE_UNKNOWN
    }

    private fun turn(modifier: String?): Int = when (modifier) {
        "uturn" -> Maneuver.TYPE_U_TURN_LEFT
        "sharp left" -> Maneuver.TYPE_TURN_SHARP_LEFT
        "left" -> Maneuver.TYPE_TURN_NORMAL_LEFT
        "slight left" -> Maneuver.TYPE_TURN_SLIGHT_LEFT
        "straight" -> Maneuver.TYPE_STRAIGHT
        "slight right" -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
        "right" -> Maneuver.TYPE_TURN_NORMAL_RIGHT
        "sharp right" -> Maneuver.TYPE_TURN_SHARP_RIGHT
        else -> Maneuver.TYPE_UNKNOWN
    }

    /** -1 for a modifier to the left, 1 to the right, 0 otherwise. */
    private fun side(modifier: String?): Int = Math.signum(angles[modifier] ?: 0f).toInt()

    /** Maneuver.Builder demands an exit number for the enter-and-exit roundabout types. */
    fun needsExitNumber(type: Int): Boolean =
        type in Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW..Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE

    fun needsExitAngle(type: Int): Boolean =
        type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW_WITH_ANGLE ||
            type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE

    /** The exit's angle on the ring, 1 to 360: 90 right, 180 ahead, 270 left, 360 back. */
    fun roundaboutAngle(modifier: String?): Int = (180f - (angles[modifier] ?: 0f)).toInt()

    fun isDestination(type: Int): Boolean =
        type in Maneuver.TYPE_DESTINATION..Maneuver.TYPE_DESTINATION_RIGHT

    fun isRoundabout(type: Int): Boolean = needsExitNumber(type) ||
        type in Maneuver.TYPE_ROUNDABOUT_ENTER_CW..Maneuver.TYPE_ROUNDABOUT_EXIT_CCW

    /** The arrow's angle for [type] (0 = up, +90 right, -90 left, ±180 U-turn), null for none. */
    fun arrowAngle(type: Int): Float? = when (type) {
        Maneuver.TYPE_STRAIGHT, Maneuver.TYPE_DEPART, Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED -> 0f
        Maneuver.TYPE_U_TURN_LEFT, Maneuver.TYPE_ON_RAMP_U_TURN_LEFT -> -180f
        Maneuver.TYPE_TURN_SHARP_LEFT, Maneuver.TYPE_ON_RAMP_SHARP_LEFT -> -135f
        Maneuver.TYPE_TURN_NORMAL_LEFT, Maneuver.TYPE_ON_RAMP_NORMAL_LEFT, Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT -> -90f
        Maneuver.TYPE_TURN_SLIGHT_LEFT, Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT, Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT,
        Maneuver.TYPE_MERGE_LEFT, Maneuver.TYPE_FORK_LEFT -> -45f
        Maneuver.TYPE_TURN_SLIGHT_RIGHT, Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT, Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT,
        Maneuver.TYPE_MERGE_RIGHT, Maneuver.TYPE_FORK_RIGHT -> 45f
        Maneuver.TYPE_TURN_NORMAL_RIGHT, Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT, Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT -> 90f
        Maneuver.TYPE_TURN_SHARP_RIGHT, Maneuver.TYPE_ON_RAMP_SHARP_RIGHT -> 135f
        else -> null
    }

    /**
     * The index of the lane indication that matches the manoeuvre's [modifier], else -1. No
     * modifier means ahead, and "none" counts as ahead.
     */
    fun recommendedIndication(indications: List<String>, modifier: String?): Int {
        val want = angles[modifier ?: "straight"] ?: return -1
        return indications.indexOfFirst { angles[it] == want }
    }

    fun laneShape(indication: String): Int = when (indication) {
        "uturn" -> LaneDirection.SHAPE_U_TURN_LEFT
        "sharp left" -> LaneDirection.SHAPE_SHARP_LEFT
        "left" -> LaneDirection.SHAPE_NORMAL_LEFT
        "slight left" -> LaneDirection.SHAPE_SLIGHT_LEFT
        "straight", "none" -> LaneDirection.SHAPE_STRAIGHT
        "slight right" -> LaneDirection.SHAPE_SLIGHT_RIGHT
        "right" -> LaneDirection.SHAPE_NORMAL_RIGHT
        "sharp right" -> LaneDirection.SHAPE_SHARP_RIGHT
        else -> LaneDirection.SHAPE_UNKNOWN
    }

    /** The lane arrow's angle, as [arrowAngle]; an unknown indication points ahead. */
    fun laneAngle(indication: String): Float = angles[indication] ?: 0f
}
