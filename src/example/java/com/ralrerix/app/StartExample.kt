/*
 * Runs the whole app under Robolectric as a phone and a head unit would drive it, and prints what
 * each side shows. CarHost builds the phone activity and the car session. Route and guidance
 * messages are then sent as the Dart side would send them, and the car template, the navigation
 * trip and the foreground notification are read back. The frame and the maneuver icon are saved as
 * PNGs. Last, Stop is clicked, and the car, the service and the Dart side are checked for the end
 * of guidance.
 */
package com.ralrerix.app

import android.Manifest
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.RoutingInfo
import com.ralrerix.app.car.NavHub
import com.ralrerix.app.car.NavService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the hosts would and prints what each part makes: Robolectric is Android,
 * androidx.car.app's testing host is the head unit, and the Flutter stand-in plays the Dart side.
 * Run with `mvn -q test -Pstart`; the head unit's frame and the maneuver icon go to app/target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val host = CarHost()
        // The surface is 800 by 480; this visible area leaves out its top 60 pixels, so 800 by 420
        // stays visible.
        host.showSurface(Rect(0, 60, 800, 480))
        println("car, idle: " + (host.template().navigationInfo as MessageInfo).title)

        // Each send idles the main looper, so the listener calls that NavHub posts have run before
        // the template is read.
        host.send("route", mapOf("version" to 1, "points" to listOf(48.0, 11.0, 48.0012, 11.0, 48.0012, 11.0016)))
        // The extra pair replaces the default distanceM of 340.0, so the step is 130 m away.
        host.send("state", CarHost.guidance("distanceM" to 130.0))
        val t = host.template()
        val step = (t.navigationInfo as RoutingInfo).currentStep!!
        println("car, maneuver type ${step.maneuver!!.type}: ${step.cue} on ${step.road}, " +
            "in ${(t.navigationInfo as RoutingInfo).currentDistance}, ${step.lanes.size} lanes")
        println("car, destination: ${t.destinationTravelEstimate!!.remainingDistance}, " +
            "${t.destinationTravelEstimate!!.remainingTimeSeconds} s left")
        val trip = host.nav.tripsSent.last()
        println("car, trip given to the host (navigation started ${host.nav.navigationStartedCount}x): " +
            "${trip.destinations.map { it.name }} on ${trip.currentRoad}, step ${trip.steps.map { it.cue }}")

        // Builds the service from the first intent the app asked to start, with flags 0 and start
        // id 1.
        val service = Robolectric.buildService(NavService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Holds a value only once the service has called startForeground.
        val n = shadowOf(service.get()).lastForegroundNotification
        println("phone, notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
            "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")

        File("target").mkdirs()
        save(host.surface.frame, "target/car-frame.png")
        // The icon is white on transparent, as the head unit gets it: shown here on its dark card.
        val icon = step.maneuver!!.icon!!.icon!!.bitmap!!
        val card = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888)
        // The colour literal is a Long, hence toInt; its alpha of 0xFF makes the card opaque under
        // the icon.
        Canvas(card).apply { drawColor(0xFF1E232B.toInt()); drawBitmap(icon, 0f, 0f, null) }
        save(card, "target/car-maneuver.png")
        println("car, ${host.surface.frames} frames drawn; wrote target/car-frame.png and target/car-maneuver.png")

        // The strip's first action is taken to be Stop.
        host.click(host.template().actionStrip!!.actions.first())
        println("car, after Stop: " + (host.template().navigationInfo as MessageInfo).title +
            ", navigation ended ${host.nav.navigationEndedCount}x")
        println("phone, service stopped: ${shadowOf(service.get()).isStoppedBySelf}, commands to Dart: ${host.toDart}")
        println("guidance active: ${NavHub.state.active}")
        // Destroys the screen, the session and the phone activity; MainActivity then detaches
        // NavHub.
        host.close()
    }

    /**
     * PNG is lossless, so quality 100 is ignored; use closes the file even when compress throws.
     */
    private fun save(bitmap: Bitmap, path: String) =
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
