/*
 * Runs the car navigation screen through a CarHost. The test sends state calls as the phone side
 * would and reads the template the host receives back. It checks the idle message card, the
 * routing info and lane details built from a guidance state, roundabout fields, the loading and
 * arrival cards, and the action strip. It also checks what the host records about navigation: the
 * started and ended counts and the trips sent. tearDown stops NavHub and closes the host so that
 * every test starts idle.
 */
package com.ralrerix.app.car

import androidx.car.app.model.Action
import androidx.car.app.model.CarText
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.RoutingInfo
import com.ralrerix.app.CarHost
import com.ralrerix.app.CarHost.Companion.guidance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The car screen through the real car app session, with the test host as the head unit. */
@RunWith(RobolectricTestRunner::class)
class NavigationScreenTest {

    private val host = CarHost()

    @After
    fun tearDown() {
        NavHub.command("stop")
        host.close()
    }

    /**
     * toString on a nullable receiver gives "null" for a missing text, so the comparison fails
     * with a readable value.
     */
    private fun CarText?.text() = toString()

    @Test
    fun idleShowsTheMessageCardAndTheAppIcon() {
        // No state has been sent yet, so the template is the idle one and navigation has not been
        // started.
        val t = host.template()
        val info = t.navigationInfo as MessageInfo
        assertEquals("No active route", info.title.text())
        assertEquals("Start a route on your phone to begin guidance.", info.text.text())
        assertEquals(listOf(Action.APP_ICON), t.actionStrip!!.actions)
        assertEquals(0, host.nav.navigationStartedCount)
    }

    @Test
    fun guidanceShowsTheManeuverLanesAndEstimateAndPushesTheTrip() {
        host.send("state", guidance())
        val t = host.template()
        val info = t.navigationInfo as RoutingInfo
        val step = info.currentStep!!
        // The default guidance state is a right turn onto Main Street at 350 m, with a left turn
        // as the next step.
        assertEquals(Maneuver.TYPE_TURN_NORMAL_RIGHT, step.maneuver!!.type)
        assertEquals("Turn right onto Main Street", step.cue.text())
        assertEquals("Main Street", step.road.text())
        // 350 m stays in metres, so the distance is built with the unit it is shown in.
        assertEquals(Distance.create(350.0, Distance.UNIT_METERS), info.currentDistance)
        // The second lane is the valid one, and its "right" arrow is recommended.
        val lanes = step.lanes.map { lane -> lane.directions.map { it.isRecommended } }
        assertEquals(listOf(listOf(false), listOf(false, true)), lanes)
        assertTrue(step.lanesImage != null)
        assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, info.nextStep!!.maneuver!!.type)
        val estimate = t.destinationTravelEstimate!!
        // 12 km is carried as 12 in kilometres. 1510 s is 25 min 10 s, which the notification
        // shows as 25 min.
        assertEquals(Distance.create(12.0, Distance.UNIT_KILOMETERS), estimate.remainingDistance)
        assertEquals(1510L, estimate.remainingTimeSeconds)
        // The first active state starts navigation with the host once. The trip sent repeats the
        // current road, the destination and the single step's cue.
        assertEquals(1, host.nav.navigationStartedCount)
        val trip = host.nav.tripsSent.last()
        assertEquals("Main Street", trip.currentRoad.text())
        assertEquals("Destination", trip.destinations.single().name.text())
        assertEquals("Turn right onto Main Street", trip.steps.single().cue.text())
    }

    @Test
    fun theNextStepShowsOnlyUnder400Metres() {
        // At exactly 400 m the next step is hidden, so the limit is strictly below 400. A missing
        // thenType hides it too.
        host.send("state", guidance("distanceM" to 400.0))
        assertNull((host.template().navigationInfo as RoutingInfo).nextStep)
        host.send("state", guidance("thenType" to null))
        assertNull((host.template().navigationInfo as RoutingInfo).nextStep)
    }

    @Test
    fun roundaboutsCarryTheirExitNumberAndAngle() {
        // The exit arrives as the double 3.0, as a number from the Dart side may, and becomes the
        // integer 3.
        host.send("state", guidance("type" to "roundabout", "modifier" to "left", "exit" to 3.0))
        val maneuver = (host.template().navigationInfo as RoutingInfo).currentStep!!.maneuver!!
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE, maneuver.type)
        assertEquals(3, maneuver.roundaboutExitNumber)
        // 270 is the angle that Maneuvers.roundaboutAngle gives for the left modifier.
        assertEquals(270, maneuver.roundaboutExitAngle)
    }

    @Test
    fun reroutingShowsTheLoadingCardAndArrivalEndsTheHostSession() {
        host.send("state", guidance("rerouting" to true))
        // While rerouting, both the card and the trip sent to the host are in the loading state.
        assertTrue((host.template().navigationInfo as RoutingInfo).isLoading)
        assertTrue(host.nav.tripsSent.last().isLoading)
        host.send("state", guidance("arrived" to true))
        assertEquals("You have arrived", (host.template().navigationInfo as MessageInfo).title.text())
        // Arrival ends navigation with the host exactly once.
        assertEquals(1, host.nav.navigationEndedCount)
    }

    @Test
    fun stopEndsGuidanceEverywhereAndMuteFlipsTheSoundIcon() {
        host.send("state", guidance())
        // During guidance the strip holds Stop first and the sound toggle second.
        val (stop, sound) = host.template().actionStrip!!.actions
        assertEquals("Stop", stop.title.text())
        host.click(sound)
        assertTrue(NavHub.state.muted)
        val (_, muted) = host.template().actionStrip!!.actions
        // Muting swaps in a different icon, and unmuting restores the very same icon object.
        assertNotSame(sound.icon, muted.icon)
        host.click(muted)
        assertFalse(NavHub.state.muted)
        assertSame(sound.icon, host.template().actionStrip!!.actions[1].icon)

        host.click(stop)
        assertFalse(NavHub.state.active)
        // Each click reaches Dart in order as a command call, and stop also ends navigation with
        // the host.
        assertEquals(listOf("command mute", "command unmute", "command stop"), host.toDart)
        assertEquals(1, host.nav.navigationEndedCount)
        assertTrue(host.template().navigationInfo is MessageInfo)
    }

    @Test
    fun theHostsStopRequestEndsGuidance() {
        host.send("state", guidance())
        // The host asks to stop through the navigation manager callback, and idling lets the
        // resulting stop command run.
        host.nav.navigationManagerCallback!!.onStopNavigation()
        CarHost.idle()
        assertFalse(NavHub.state.active)
        assertEquals(listOf("command stop"), host.toDart)
        // The host ended its session itself, so navigationEnded is not called back.
        assertEquals(0, host.nav.navigationEndedCount)
        assertEquals("No active route", (host.template().navigationInfo as MessageInfo).title.text())
    }
}
