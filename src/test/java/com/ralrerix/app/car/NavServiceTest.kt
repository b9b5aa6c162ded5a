/*
 * Drives NavService the way NavHub does, from state calls that arrive over the Flutter channel
 * under Robolectric. A MainActivity is set up so its engine's messenger can play the Dart side.
 * push sends a state call and idles. startRequested takes the service intent that NavHub asked the
 * system to start, then runs create and onStartCommand on it. The extension properties read the
 * foreground notification. Every test shares the NavHub object, so setUp moves the clock forward
 * and grants location permission. tearDown stops guidance, destroys the service and, if it is
 * still alive, the activity.
 */
package com.ralrerix.app.car

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.SystemClock
import com.ralrerix.app.CarHost
import com.ralrerix.app.CarHost.Companion.guidance
import com.ralrerix.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The navigation service as NavHub starts it from the Flutter side's state. */
@RunWith(RobolectricTestRunner::class)
class NavServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Building the activity gives NavHub a Flutter side. Destroying it clears NavHub.hasFlutter,
     * which the task-removed test and tearDown rely on.
     */
    private val phone = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = phone.get().flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * Holds each call the native side makes to Dart as "method arguments", for example "command
     * stop".
     */
    private val toDart = ArrayList<String>()
    private var service: ServiceController<NavService>? = null

    @Before
    fun setUp() {
        // The service remembers a refused start across tests: begin each one well past its 30 s.
        ShadowSystemClock.advanceBy(Duration.ofHours(++hours))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Calls from the native side to Dart are recorded here and never answered.
        dart.dartReceiver = { _, call -> toDart += "${call.method} ${call.arguments}" }
    }

    @After
    fun tearDown() {
        NavHub.command("stop")
        service?.destroy()
        // The activity is destroyed only if the test has not already destroyed it, as the
        // task-removed test does.
        if (NavHub.hasFlutter) phone.pause().stop().destroy()
        CarHost.idle()
    }

    private fun push(state: Map<String, Any?>) {
        dart.callFromDart(CarHost.CHANNEL, "state", state)
        // Idling after the call lets the test see what the state triggered, such as a start
        // request or a posted notification.
        CarHost.idle()
    }

    /** Starts the service the way the system does for the start that NavHub asked for, if any. */
    private fun startRequested(): NavService? {
        // nextStartedService consumes the recorded intent, so null means NavHub asked for no start
        // since the last check.
        val intent = shadowOf(app).nextStartedService ?: return null
        assertEquals(NavService::class.java.name, intent.component!!.className)
        // Flags are 0 and the start id is 1. The stop test later delivers its own intent with
        // start id 2.
        return Robolectric.buildService(NavService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    /**
     * This is the notification last passed to startForeground, or null if the service never went
     * to the foreground.
     */
    private val NavService.notification: Notification? get() = shadowOf(this).lastForegroundNotification
    /**
     * The string template turns a missing extra into the text "null", so a failed lookup still
     * shows in the assertion message.
     */
    private val Notification.title get() = "${extras.getCharSequence(Notification.EXTRA_TITLE)}"
    private val Notification.text get() = "${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test
    fun activeGuidanceStartsTheServiceWithItsNotification() {
        push(guidance())
        val s = startRequested()!!
        val n = s.notification!!
        // The title joins the rounded distance and the cue. The text accepts any ETA clock time,
        // since that depends on the current time, followed by 25 min and 12 km from the default
        // state.
        assertEquals("350 m · Turn right onto Main Street", n.title)
        assertTrue(n.text, n.text.matches(Regex("ETA \\d.* · 25 min · 12 km")))
        assertEquals("Stop", n.actions.single().title)
        // A second active state while running starts nothing more.
        push(guidance("distanceM" to 200.0))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theNotificationFollowsTheLanguageChosenInTheApp() {
        // The language is read from the file and key under which Flutter's shared_preferences
        // plugin stores it. With "de", 2460 m formats with a decimal comma.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.language", "de").commit()
        push(guidance("distanceM" to 2460.0))
        assertTrue(startRequested()!!.notification!!.title.startsWith("2,5 km · "))
        // Clearing the file keeps German out of later tests, which expect English text.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().clear().commit()
    }

    @Test
    fun updatesComeAtMostOnceASecondAndNotForTheSameContent() {
        push(guidance())
        startRequested()!!
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // single also asserts that exactly one notification exists. The identity checks below show
        // whether a new one was posted.
        val first = nm.allNotifications.single()
        push(guidance("distanceM" to 200.0))
        // Within a second of the first post, the 200 m update is held back and the same object
        // remains.
        assertTrue(first === nm.allNotifications.single())
        // Once a second has passed, idling posts the update that was held back.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        CarHost.idle()
        val posted = nm.allNotifications.single()
        assertEquals("200 m · Turn right onto Main Street", posted.title)
        // Later, a state that renders the same notification posts nothing; a new one posts at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // The speed changes the state but not the rendered notification, so nothing new is posted.
        push(guidance("distanceM" to 200.0, "speedKmh" to 50.0))
        assertTrue(posted === nm.allNotifications.single())
        // More than a second has passed and the content differs, so the rerouting title is posted
        // at once.
        push(guidance("rerouting" to true))
        assertEquals("Rerouting…", nm.allNotifications.single().title)
    }

    @Test
    fun theNotificationsStopEndsGuidanceAndTheService() {
        push(guidance())
        val s = startRequested()!!
        // The Stop action's PendingIntent holds the intent the service receives. Delivering it by
        // hand with start id 2 plays the system's part.
        val stop = shadowOf(s.notification!!.actions.single().actionIntent).savedIntent
        s.onStartCommand(stop, 0, 2)
        assertFalse(NavHub.state.active)
        // Only the stop command reaches Dart. The earlier state push went from Dart to native and
        // is not recorded.
        assertEquals(listOf("command stop"), toDart)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(s).isForegroundStopped)
    }

    @Test
    fun muteReachesTheFlutterSideAndTheState() {
        push(guidance())
        NavHub.command("mute")
        assertTrue(NavHub.state.muted && NavHub.state.active)
        assertEquals(listOf("command mute"), toDart)
    }

    @Test
    fun withoutLocationPermissionTheStartWaits30SecondsBeforeARetry() {
        // Fine location is denied and then only coarse is granted, and the start that follows
        // shows coarse location is enough for the retry.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        push(guidance())
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // At 29 s the earlier refusal still blocks a start despite the permission. One more second
        // lets the next state start the service.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29))
        push(guidance("distanceM" to 300.0))
        assertNull(shadowOf(app).nextStartedService)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        push(guidance("distanceM" to 250.0))
        assertTrue(startRequested() != null)
    }

    @Test
    fun swipingTheAppAwayEndsTheServiceOnlyWithoutAFlutterSide() {
        push(guidance())
        val s = startRequested()!!
        // While the Flutter side is alive, removing the task leaves the service running.
        s.onTaskRemoved(Intent())
        assertFalse(shadowOf(s).isStoppedBySelf)
        phone.pause().stop().destroy()
        assertFalse(NavHub.hasFlutter)
        s.onTaskRemoved(Intent())
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    companion object {
        /**
         * The counter is kept in the companion so it survives the new instance JUnit creates for
         * each test.
         */
        private var hours = 0L
    }
}
