/*
 * Tests the pure mappings in Maneuvers and Fmt, which turn routing step strings into Car App
 * Library constants and display text. Maneuvers.type takes a step type, a modifier and an optional
 * roundabout exit, and falls back to TYPE_UNKNOWN. The other Maneuvers helpers derive arrow
 * angles, destination and roundabout checks, the recommended lane indication, lane shapes and lane
 * angles from those strings or types. Fmt rounds distances and formats distances and durations for
 * a language tag. No Android runtime is involved, so the class runs without Robolectric.
 */
package com.ralrerix.app.car

import androidx.car.app.navigation.model.LaneDirection
import androidx.car.app.navigation.model.Maneuver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManeuversTest {

    @Test
    fun turnsFollowTheModifierAndUnknownInputIsUnknown() {
        // The modifier sets the direction even when the type is not "turn": "end of road" with
        // "slight left" maps to a slight left turn, and "continue" with "uturn" maps to a left
        // U-turn.
        assertEquals(Maneuver.TYPE_TURN_SHARP_RIGHT, Maneuvers.type("turn", "sharp right", null))
        assertEquals(Maneuver.TYPE_TURN_SLIGHT_LEFT, Maneuvers.type("end of road", "slight left", null))
        assertEquals(Maneuver.TYPE_U_TURN_LEFT, Maneuvers.type("continue", "uturn", null))
        // A type with no turn meaning, such as "new name", maps to straight when there is no
        // modifier.
        assertEquals(Maneuver.TYPE_STRAIGHT, Maneuvers.type("new name", null, null))
        // A turn with no modifier, an unknown modifier or an unknown type has no direction.
        assertEquals(Maneuver.TYPE_UNKNOWN, Maneuvers.type("turn", null, null))
        assertEquals(Maneuver.TYPE_UNKNOWN, Maneuvers.type("turn", "sideways", null))
        assertEquals(Maneuver.TYPE_UNKNOWN, Maneuvers.type("teleport", "left", null))
        assertEquals(Maneuver.TYPE_UNKNOWN, Maneuvers.type(null, null, null))
        // Only known maneuvers get an arrow. Unknown gives null, a left U-turn gives -180 degrees
        // and a normal right turn gives 90, so left is negative and right is positive.
        assertNull(Maneuvers.arrowAngle(Maneuver.TYPE_UNKNOWN))
        assertEquals(-180f, Maneuvers.arrowAngle(Maneuver.TYPE_U_TURN_LEFT))
        assertEquals(90f, Maneuvers.arrowAngle(Maneuver.TYPE_TURN_NORMAL_RIGHT))
    }

    @Test
    fun arrivalRampsMergesAndForksTakeTheirSide() {
        // Arrival with no modifier is the plain destination type. With a modifier the side follows
        // it, and "slight right" counts as right.
        assertEquals(Maneuver.TYPE_DESTINATION, Maneuvers.type("arrive", null, null))
        assertEquals(Maneuver.TYPE_DESTINATION_LEFT, Maneuvers.type("arrive", "left", null))
        assertEquals(Maneuver.TYPE_DESTINATION_RIGHT, Maneuvers.type("arrive", "slight right", null))
        assertTrue(Maneuvers.isDestination(Maneuver.TYPE_DESTINATION_RIGHT))
        assertFalse(Maneuvers.isDestination(Maneuver.TYPE_DEPART))
        // Merge keeps the side of a slight left and falls back to side unspecified when there is
        // no modifier.
        assertEquals(Maneuver.TYPE_MERGE_LEFT, Maneuvers.type("merge", "slight left", null))
        assertEquals(Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED, Maneuvers.type("merge", null, null))
        assertEquals(Maneuver.TYPE_ON_RAMP_NORMAL_LEFT, Maneuvers.type("on ramp", "left", null))
        // An off ramp with no modifier defaults to a slight right, whereas merge falls back to
        // unspecified.
        assertEquals(Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT, Maneuvers.type("off ramp", null, null))
        assertEquals(Maneuver.TYPE_FORK_RIGHT, Maneuvers.type("fork", "slight right", null))
        // A fork with a "straight" modifier becomes plain straight rather than a fork type.
        assertEquals(Maneuver.TYPE_STRAIGHT, Maneuvers.type("fork", "straight", null))
    }

    @Test
    fun roundaboutsNeedAnExitNumberAndAngleOnlyWhenTheExitIsKnown() {
        // Exit 3 with "left" gives the counter-clockwise enter-and-exit type with angle. A rotary
        // with "right" and exit 1 gives the same type, so the modifier does not choose the
        // rotation.
        val withExit = Maneuvers.type("roundabout", "left", 3)
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE, withExit)
        assertEquals(withExit, Maneuvers.type("rotary", "right", 1))
        assertTrue(Maneuvers.needsExitNumber(withExit) && Maneuvers.needsExitAngle(withExit))
        assertTrue(Maneuvers.isRoundabout(withExit))
        // Without an exit number only the entry is shown, which needs neither.
        val entry = Maneuvers.type("roundabout", "left", null)
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CCW, entry)
        assertFalse(Maneuvers.needsExitNumber(entry) || Maneuvers.needsExitAngle(entry))
        assertTrue(Maneuvers.isRoundabout(entry))
        // Leaving a roundabout maps to the counter-clockwise exit type even with a right modifier.
        assertEquals(Maneuver.TYPE_ROUNDABOUT_EXIT_CCW, Maneuvers.type("exit roundabout", "right", null))
        assertFalse(Maneuvers.isRoundabout(Maneuver.TYPE_TURN_NORMAL_RIGHT))
        // The exit angle follows the modifier: right gives 90, none 180, left 270 and uturn 360.
        // The screen test expects 270 for a left roundabout exit.
        assertEquals(90, Maneuvers.roundaboutAngle("right"))
        assertEquals(180, Maneuvers.roundaboutAngle(null))
        assertEquals(270, Maneuvers.roundaboutAngle("left"))
        assertEquals(360, Maneuvers.roundaboutAngle("uturn"))
    }

    @Test
    fun theRecommendedLaneIsTheOneMatchingTheModifier() {
        // The result is the index of the indication that matches the modifier, so "right" in a
        // list of left and right gives 1.
        assertEquals(1, Maneuvers.recommendedIndication(listOf("left", "right"), "right"))
        // No modifier means ahead, and "none" counts as ahead.
        assertEquals(0, Maneuvers.recommendedIndication(listOf("none"), null))
        // -1 means no indication matches, both when the modifier is missing from the list and when
        // it is not a known modifier.
        assertEquals(-1, Maneuvers.recommendedIndication(listOf("left", "straight"), "right"))
        assertEquals(-1, Maneuvers.recommendedIndication(listOf("left"), "sideways"))
        // Known indications map to lane shapes, "none" reads as straight, and "merge to left" has
        // no shape and gets an angle of 0.
        assertEquals(LaneDirection.SHAPE_SHARP_RIGHT, Maneuvers.laneShape("sharp right"))
        assertEquals(LaneDirection.SHAPE_STRAIGHT, Maneuvers.laneShape("none"))
        assertEquals(LaneDirection.SHAPE_UNKNOWN, Maneuvers.laneShape("merge to left"))
        // A slight left leans the lane arrow -45 degrees, which keeps the negative-for-left sign
        // that arrowAngle uses.
        assertEquals(-45f, Maneuvers.laneAngle("slight left"))
        assertEquals(0f, Maneuvers.laneAngle("merge to left"))
    }

    @Test
    fun distancesRoundInStepsThatChangeAtEachUnit() {
        // Short distances round to the nearest 50 m: 47 becomes 50, 340 becomes 350 and 352
        // becomes 350.
        assertEquals(50.0, Fmt.roundMeters(47.0), 0.0)
        assertEquals(350.0, Fmt.roundMeters(340.0), 0.0)
        // 980 m rounds up to a whole kilometre, shown as km rather than "1000 m".
        assertEquals(1000.0, Fmt.roundMeters(980.0), 0.0)
        assertEquals("1 km", Fmt.distance(980.0, "en"))
        // Above a kilometre the step is 500 m, so 2460 becomes 2500. It is shown as 2.5 km, with
        // the decimal separator taken from the language.
        assertEquals(2500.0, Fmt.roundMeters(2460.0), 0.0)
        assertEquals("2.5 km", Fmt.distance(2460.0, "en"))
        assertEquals("2,5 km", Fmt.distance(2460.0, "de"))
        // 9960 m rounds up to 10 km, and 12400 m shows as 12 km with no decimal.
        assertEquals("10 km", Fmt.distance(9960.0, "en"))
        assertEquals("12 km", Fmt.distance(12400.0, "en"))
        assertEquals("350 m", Fmt.distance(352.0, "en"))
    }

    @Test
    fun durationsShowHoursFromSixtyMinutes() {
        // Leftover seconds are dropped, so 25 min 10 s shows as 25 min and 59 min 20 s stays at 59
        // min rather than becoming an hour.
        assertEquals("25 min", Fmt.duration(25 * 60.0 + 10, "en"))
        // From 60 minutes hours appear: 65 min shows as 1 h 5 min, and 7200 s shows as 2 h with
        // the zero minutes left out.
        assertEquals("1 h 5 min", Fmt.duration(65 * 60.0, "en"))
        assertEquals("2 h", Fmt.duration(7200.0, "en"))
        assertEquals("59 min", Fmt.duration(59 * 60.0 + 20, "en"))
    }
}
