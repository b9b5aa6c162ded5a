/*
 * Keeps the host's navigation session and the on-screen template in step with NavHub's shared
 * state. A NavHub state change re-syncs the session and calls invalidate, which makes the host
 * call onGetTemplate. onGetTemplate then rebuilds everything from a fresh snapshot of
 * NavHub.state. The navigating flag records whether navigationStarted has been reported, so a
 * start and an end are each sent once per run. The lifecycle observer registers the listener on
 * create, and on destroy it unregisters, ends any open session and clears the callback. Maneuver
 * and action bitmaps are cached per key in a map owned by this screen.
 */
package com.ralrerix.app.car

import android.content.Context
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Lane
import androidx.car.app.navigation.model.LaneDirection
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrerix.app.R
import java.util.TimeZone

/**
 * Full-screen turn-by-turn mode, composed from the live [NavHub] state:
 * a NavigationTemplate with the current maneuver (synthesised icon plus a
 * baked lane strip for lane-guidance steps), the step after it when close,
 * distance-to-maneuver, road name, destination ETA/remaining, a mute toggle
 * and a pan/zoom group.
 *
 * It starts the NavigationManager session while navigation is active, shows a
 * loading card while rerouting, reports arrival, and ends the session cleanly
 * when the screen is destroyed.
 */
class NavigationScreen(
    carContext: CarContext,
    private val renderer: CarMapRenderer,
) : Screen(carContext),
    NavHub.Listener {
    /**
     * Obtained once at construction. Its callback is set in init and cleared on destroy.
     */
    private val nav = carContext.getCarService(NavigationManager::class.java)
    /**
     * True only after navigationStarted succeeded and before an end was recorded.
     */
    private var navigating = false
    /**
     * Shared cache for maneuver and action icons, so each distinct key renders its bitmap once. It
     * is never cleared while the screen lives.
     */
    private val icons = HashMap<String, CarIcon>()

    init {
        nav.setNavigationManagerCallback(
            object : NavigationManagerCallback {
                override fun onAutoDriveEnabled() {}

                // A stop from the host only tells the hub and clears the flag, without calling
                // navigationEnded.
                override fun onStopNavigation() {
                    NavHub.command("stop")
                    navigating = false
                    invalidate()
                }
            },
        )
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    NavHub.addListener(this@NavigationScreen)
                    // Syncs right away, so a screen created while navigation is already active
                    // starts the session without waiting for a hub change.
                    syncNavigation()
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    NavHub.removeListener(this@NavigationScreen)
                    // Ends only a session this screen started, so navigationEnded never goes out
                    // without a matching navigationStarted.
                    if (navigating) {
                        navigating = false
                        try {
                            nav.navigationEnded()
                        } catch (e: Exception) {
                            Log.w(TAG, "navigationEnded", e)
                        }
                    }
                    // Has its own try, so a failing navigationEnded does not stop the callback
                    // from being cleared.
                    try {
                        nav.clearNavigationManagerCallback()
                    } catch (e: Exception) {
                        Log.w(TAG, "clear callback", e)
                    }
                }
            },
        )
    }

    override fun onNavChanged(what: Int) {
        // The argument is a bit mask: a change that carries the STATE bit triggers a sync and
        // rebuild, and any other change is ignored.
        if (what and NavHub.STATE != 0) {
            syncNavigation()
            invalidate()
        }
    }

    /**
     * All user-visible strings are taken from this localized context rather than from carContext
     * itself.
     */
    private fun texts(): Context = NavHub.localized(carContext)

    /**
     * Start/stop the NavigationManager session from the hub state and push
     * the current trip while navigating.
     */
    private fun syncNavigation() {
        val s = NavHub.state
        // Exceptions are logged and swallowed. If navigationStarted throws, the flag stays false
        // and the next sync retries. The flag is cleared before navigationEnded, so a failing end
        // is not retried.
        try {
            when {
                // Every sync pushes a fresh trip while navigating. An inactive hub with no open
                // session does nothing.
                s.active && !s.arrived -> {
                    if (!navigating) {
                        nav.navigationStarted()
                        navigating = true
                    }
                    nav.updateTrip(trip(s))
                }
                navigating -> {
                    navigating = false
                    nav.navigationEnded()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "navigation manager", e)
        }
    }

    override fun onGetTemplate(): Template {
        val s = NavHub.state
        val builder =
            NavigationTemplate.Builder()
                .setActionStrip(actionStrip(s))
                .setMapActionStrip(mapActionStrip())
                .setPanModeListener { renderer.setPanMode(it) }
        val tt = texts()
        try {
            // Order matters: the inactive and arrived checks come before the rerouting check, so
            // those cards win even while a reroute flag is set.
            when {
                !s.active ->
                    builder.setNavigationInfo(
                        MessageInfo.Builder(tt.getString(R.string.car_idle_title))
                            .setText(tt.getString(R.string.car_idle_text))
                            .build(),
                    )
                s.arrived ->
                    builder.setNavigationInfo(
                        MessageInfo.Builder(tt.getString(R.string.car_arrived))
                            .setImage(icon("arrive", Maneuver.TYPE_DESTINATION, null))
                            .build(),
                    )
                // Rerouting or no maneuver yet: show a loading card instead
                // of a guided maneuver.
                s.rerouting || s.type == null ->
                    builder.setNavigationInfo(
                        RoutingInfo.Builder().setLoading(true).build(),
                    )
                else -> {
                    builder.setNavigationInfo(routingInfo(s))
                    estimate(s)?.let { builder.setDestinationTravelEstimate(it) }
                }
            }
        } catch (e: Exception) {
            // The fallback template drops the map strip and the pan listener, keeping only the
            // action strip and a generic message.
            Log.w(TAG, "template", e)
            return NavigationTemplate.Builder()
                .setActionStrip(actionStrip(s))
                .setNavigationInfo(
                    MessageInfo.Builder(tt.getString(R.string.nav_active)).build(),
                )
                .build()
        }
        return builder.build()
    }

    private fun actionStrip(s: NavState): ActionStrip {
        val tt = texts()
        val strip = ActionStrip.Builder()
        if (s.active) {
            strip.addAction(
                Action.Builder()
                    .setTitle(tt.getString(R.string.car_stop))
                    .setOnClickListener { NavHub.command("stop") }
                    .build(),
            )
            // Captured when the strip is built, so a tap sends the opposite of the icon shown. The
            // hub's STATE change then rebuilds the strip.
            val muted = s.muted
            strip.addAction(
                Action.Builder()
                    .setIcon(actionIcon(if (muted) "muted" else "sound"))
                    .setOnClickListener {
                        NavHub.command(if (muted) "unmute" else "mute")
                    }
                    .build(),
            )
        } else {
            // When idle, the strip holds only the app icon.
            strip.addAction(Action.APP_ICON)
        }
        return strip.build()
    }

    /** Map-controls group: pan, re-center and manual zoom. */
    private fun mapActionStrip(): ActionStrip =
        ActionStrip.Builder()
            .addAction(Action.PAN)
            .addAction(
                Action.Builder()
                    .setIcon(actionIcon("recenter"))
                    .setOnClickListener { renderer.recenter() }
                    .build(),
            )
            .addAction(
                Action.Builder()
                    .setIcon(actionIcon("plus"))
                    .setOnClickListener { renderer.zoomBy(0.75) }
                    .build(),
            )
            .addAction(
                Action.Builder()
                    .setIcon(actionIcon("minus"))
                    .setOnClickListener { renderer.zoomBy(-0.75) }
                    .build(),
            )
            .build()

    private fun routingInfo(s: NavState): RoutingInfo {
        // A missing distance is shown as 0.
        val current = step(s, current = true)
        val builder =
            RoutingInfo.Builder()
                .setCurrentStep(current, distance(s.distanceM ?: 0.0))
        // The following maneuver, only when the current one is within 400 m.
        if ((s.distanceM ?: Double.MAX_VALUE) < 400.0 && s.thenType != null) {
            builder.setNextStep(step(s, current = false))
        }
        return builder.build()
    }

    private fun step(
        s: NavState,
        current: Boolean,
    ): Step {
        val type =
            if (current) {
                Maneuvers.type(s.type, s.modifier, s.exit)
            } else {
                // The following maneuver never carries an exit number, so its roundabout exit
                // falls back to 1 below.
                Maneuvers.type(s.thenType, s.thenModifier, null)
            }
        val modifier = if (current) s.modifier else s.thenModifier
        val exit = if (current) s.exit else null
        val man = Maneuver.Builder(type)
        if (Maneuvers.needsExitNumber(type)) {
            // A null or zero exit becomes 1, and a negative one is also clamped up to 1.
            man.setRoundaboutExitNumber((exit ?: 1).coerceAtLeast(1))
        }
        val angle: Int?
        if (Maneuvers.needsExitAngle(type)) {
            // The angle is also part of the icon cache key, so the same type at different angles
            // gets separate bitmaps.
            angle = Maneuvers.roundaboutAngle(modifier)
            man.setRoundaboutExitAngle(angle)
        } else {
            angle = null
        }
        man.setIcon(icon("m", type, angle))
        val step = Step.Builder()
        step.setManeuver(man.build())
        if (current) {
            s.instruction?.let { step.setCue(it) }
            s.street?.let { step.setRoad(it) }
            if (s.lanes.isNotEmpty()) {
                for (info in s.lanes) {
                    val lane = Lane.Builder()
                    // A lane with no indications gets a single "none" direction, so each lane has
                    // at least one direction.
                    val inds = info.indications.ifEmpty { listOf("none") }
                    val recommended =
                        if (info.valid) Maneuvers.recommendedIndication(inds, s.modifier) else -1
                    inds.forEachIndexed { i, ind ->
                        lane.addDirection(
                            LaneDirection.create(Maneuvers.laneShape(ind), i == recommended),
                        )
                    }
                    step.addLane(lane.build())
                }
                // Besides the structured lanes, a 96-pixel bitmap of all lanes is attached for
                // hosts that draw the image.
                step.setLanesImage(
                    CarIcon.Builder(
                        IconCompat.createWithBitmap(TurnIcons.lanes(s.lanes, s.modifier, 96)),
                    ).build(),
                )
            }
        }
        return step.build()
    }

    /**
     * Trip reported to the NavigationManager: the destination estimate plus
     * the current step with a distance/speed based estimate.
     */
    private fun trip(s: NavState): Trip {
        val builder = Trip.Builder()
        // While rerouting or before the first maneuver, the trip is only marked loading, with no
        // destination or step.
        if (s.rerouting || s.type == null) return builder.setLoading(true).build()
        val dest =
            Destination.Builder()
                .setName(texts().getString(R.string.car_destination))
                .build()
        estimate(s)?.let { builder.addDestination(dest, it) }
        val dist = s.distanceM ?: 0.0
        // Converts km/h to m/s. The divisor is floored at 5 m/s so a stopped car does not divide
        // by zero. For example, 500 m at 36 km/h is 10 m/s, giving 50 s; at 0 km/h it gives 500 /
        // 5 = 100 s.
        val speed = (s.speedKmh ?: 0.0) / 3.6
        val seconds = (dist / speed.coerceAtLeast(5.0)).toLong()
        val stepEstimate =
            TravelEstimate.Builder(
                distance(dist),
                DateTimeWithZone.create(
                    System.currentTimeMillis() + seconds * 1000L,
                    TimeZone.getDefault(),
                ),
            ).setRemainingTimeSeconds(seconds)
                .build()
        builder.addStep(step(s, current = true), stepEstimate)
        s.street?.let { builder.setCurrentRoad(it) }
        return builder.build()
    }

    private fun estimate(s: NavState): TravelEstimate? {
        // Without a remaining distance there is no estimate. Callers then skip the destination
        // estimate.
        val m = s.remainingM ?: return null
        // A missing or negative remaining time becomes 0 seconds.
        val seconds = (s.remainingS ?: 0.0).coerceAtLeast(0.0).toLong()
        // Prefer the reported ETA; otherwise derive it from the remaining seconds.
        val eta = s.etaEpochMs ?: (System.currentTimeMillis() + seconds * 1000L)
        return TravelEstimate.Builder(distance(m), DateTimeWithZone.create(eta, TimeZone.getDefault()))
            .setRemainingTimeSeconds(seconds)
            .build()
    }

    private fun distance(m: Double): Distance {
        val rounded = Fmt.roundMeters(m)
        // The unit is chosen from the value Fmt.roundMeters returns. For example, 850 shows as
        // meters, 2400 as 2.4 in the one-decimal kilometre unit, and 12500 as 12.5 in the
        // whole-kilometre unit.
        return when {
            rounded < 1000.0 -> Distance.create(rounded, Distance.UNIT_METERS)
            rounded < 10000.0 -> Distance.create(rounded / 1000.0, Distance.UNIT_KILOMETERS_P1)
            else -> Distance.create(rounded / 1000.0, Distance.UNIT_KILOMETERS)
        }
    }

    private fun icon(
        k: String,
        type: Int,
        angle: Int?,
    ): CarIcon {
        // The key includes the caller's prefix, so the arrival image and a maneuver icon of the
        // same type are cached separately. A null angle appears in the key as the text "null".
        val key = "$k:$type:$angle"
        return icons.getOrPut(key) {
            CarIcon.Builder(IconCompat.createWithBitmap(TurnIcons.maneuver(type, angle, 128))).build()
        }
    }

    private fun actionIcon(kind: String): CarIcon {
        // The "a:" prefix keeps action icons apart from maneuver icons in the shared cache.
        val key = "a:$kind"
        return icons.getOrPut(key) {
            CarIcon.Builder(IconCompat.createWithBitmap(TurnIcons.action(kind, 96))).build()
        }
    }

    companion object {
        private const val TAG = "iMapsCar"
    }
}
