/*
 * Renders the car map to a CarHost surface and checks pixel colours in the resulting frame. Each
 * test shows the surface, pushes a guidance state, then reads the frame bitmap. Panning, the map
 * action strip and a night configuration change are driven through the host, and their effects are
 * measured by where coloured pixels land. tearDown stops guidance through NavHub and closes the
 * host, so no state carries into the next test.
 */
package com.ralrerix.app.car

import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.car.app.model.Action
import com.ralrerix.app.CarHost
import com.ralrerix.app.CarHost.Companion.guidance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The car map on the head unit's surface. MapLibre's native renderer cannot load on the JVM, so
 * the map takes its canvas fallback, drawn here with real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarMapRendererTest {

    private val host = CarHost()

    @After
    fun tearDown() {
        // NavHub is reached statically and outlives the test instance, so its guidance is stopped
        // before the next test builds a new host.
        NavHub.command("stop")
        host.close()
    }

    /** The centre of the pixels of [color] in the frame, or null when there are none. */
    private fun Bitmap.centreOf(color: Int): Pair<Int, Int>? {
        // Averages the coordinates of every exactly matching pixel, and integer division floors
        // the result: pixels at x 399 and 402 give a centre of 400.
        var n = 0; var sx = 0; var sy = 0
        for (y in 0 until height) for (x in 0 until width) if (getPixel(x, y) == color) { n++; sx += x; sy += y }
        return if (n == 0) null else Pair(sx / n, sy / n)
    }

    /** The topmost row holding [color]. */
    private fun Bitmap.topOf(color: Int): Int = (0 until height).first { y -> (0 until width).any { getPixel(it, y) == color } }

    /**
     * The tests use index 1 as recenter and indexes 2 and 3 as zoom in and zoom out, as their
     * effects below show.
     */
    private fun mapAction(icon: Int): Action = host.template().mapActionStrip!!.actions[icon]

    @Test
    fun theFallbackDrawsTheCarAndFollowsTheHostsPanAndRecenter() {
        host.showSurface()
        host.send("state", guidance())
        val frame = host.surface.frame
        // The pixel at (2, 2) is the day background colour, and the night test reads the same
        // pixel.
        assertEquals(0xFFECE9E2.toInt(), frame.getPixel(2, 2))
        // The car sits mid-width, 70% of the way down the visible area.
        val car = frame.centreOf(TurnIcons.BLUE)!!
        // An expected x of 400 for mid-width means the frame is about 800 pixels wide, checked
        // within 3 pixels.
        assertEquals(400.0, car.first.toDouble(), 3.0)
        assertEquals(336.0, car.second.toDouble(), 6.0)

        // A scroll of +120 in x moves the car 120 pixels to the left, so the pan follows the
        // gesture in surface pixels.
        host.surfaceCallback.onScroll(120f, 0f)
        assertEquals(car.first - 120.0, frame.centreOf(TurnIcons.BLUE)!!.first.toDouble(), 3.0)

        // Recenter has to restore exactly the first centre pair, with no tolerance.
        host.click(mapAction(1))
        assertEquals(car, frame.centreOf(TurnIcons.BLUE))
    }

    @Test
    fun plusAndMinusZoomTheRoute() {
        host.showSurface()
        host.send("route", mapOf("version" to 1, "points" to listOf(48.0, 11.0, 48.001, 11.0)))
        host.send("state", guidance())
        val casing = 0xFF0B4FA8.toInt()
        val top = host.surface.frame.topOf(casing)
        host.click(mapAction(2))
        val zoomedIn = host.surface.frame.topOf(casing)
        assertTrue("$zoomedIn above $top", zoomedIn < top - 20)
        host.click(mapAction(3))
        host.click(mapAction(3))
        assertTrue(host.surface.frame.topOf(casing) > top + 20)
    }

    @Test
    fun aDarkCarScreenDarkensTheMap() {
        host.showSurface()
        host.send("state", guidance())
        RuntimeEnvironment.setQualifiers("+night")
        val config = host.carContext.resources.configuration
        assertEquals(Configuration.UI_MODE_NIGHT_YES, config.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        host.session.session.onCarConfigurationChanged(config)
        assertEquals(0xFF1E232B.toInt(), host.surface.frame.getPixel(2, 2))
    }
}
