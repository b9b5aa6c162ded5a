package com.ralrerix.app.car

import android.app.Presentation
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.content.Context
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Draws the map onto the Android Auto head unit's display surface.
 *
 * Two modes:
 *  - MAP: a MapLibre style (the style file from NavHub or a plain built-in style) with a location
 *    puck and the route line. The map is hosted on a Presentation over a VirtualDisplay whose
 *    surface is the head unit's.
 *  - FALLBACK: if the map can't come up in time, draw the route + car on a plain Canvas.
 *
 * The head unit reports pan / zoom / fling as surface callbacks, which we map onto the MapLibre
 * camera (or, in fallback, a simple view transform).
 */
class CarMapRenderer(private val carContext: CarContext) : SurfaceCallback, NavHub.Listener {

    private val main = Handler(Looper.getMainLooper())
    private var container: SurfaceContainer? = null

    // --- MAP mode state ---
    private var mapView: MapView? = null
    private var map: MapLibreMap? = null
    private var presentation: Presentation? = null
    private var display: VirtualDisplay? = null
    private var style: Style? = null
    private var styleKey: String? = null
    private var styleLoadedAt = 0L
    private var routeShown: RouteLine? = null
    private var trackingZoom = 0.0
    private var zoomOffset = 0.0
    private var panMode = false
    private var dark = carContext.isDarkMode()

    // --- FALLBACK (canvas) mode state ---
    private var useCanvas = false
    private var canvasOffsetX = 0f   // user pan, px
    private var canvasOffsetY = 0f
    private var visibleArea: Rect? = null

    fun attach() {
        NavHub.addListener(this)
        try {
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(this)
        } catch (e: Exception) {
            Log.w(TAG, "surface callback", e)
        }
    }

    fun detach() {
        NavHub.removeListener(this)
        try {
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
        } catch (_: Exception) {}
        teardownMap()
        container = null
    }

    fun onDarkModeChanged(isDark: Boolean) {
        if (dark != isDark) {
            dark = isDark
            if (useCanvas) drawCanvas()
        }
    }

    // --- SurfaceCallback ---

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        // Bring any previous map down completely and start again on the new surface.
        teardownMap()
        container = surfaceContainer
        start()
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        // The backing surface is going away — tear the map down with it; the next
        // onSurfaceAvailable recreates it.
        teardownMap()
        container = null
    }

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        // Kept as a copy, independent of the caller's Rect.
        this.visibleArea = Rect(visibleArea)
        applyPadding()
        if (useCanvas) drawCanvas()
    }

    override fun onStableAreaChanged(stableArea: Rect) {
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        stopFollowing()
        val m = map
        if (!useCanvas && m != null) {
            // The host reports how far the finger moved, so the map and canvas shift the opposite
            // way.
            m.scrollBy(-distanceX, -distanceY, 0)
        } else {
            canvasOffsetX -= distanceX
            canvasOffsetY -= distanceY
            drawCanvas()
        }
    }

    override fun onFling(velocityX: Float, velocityY: Float) {
        val m = map
        if (!useCanvas && m != null) {
            stopFollowing()
            // Animate the fling as a short scroll.
            m.scrollBy(velocityX * 0.15f, velocityY * 0.15f, 300)
        }
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        if (scaleFactor <= 0f) return
        // Converts the pinch factor to zoom levels: 2.0 gives +1, 0.5 gives −1. Non-positive
        // factors are rejected above because ln is undefined there.
        val dz = ln(scaleFactor.toDouble()) / ln(2.0)
        zoomBy(dz)
    }

    // --- Host actions (touch + buttons) ---

    fun setPanMode(on: Boolean) {
        panMode = on
        if (on) stopFollowing()
    }

    fun recenter() {
        // Set before follow(), which returns early when not following.
        following = true
        canvasOffsetX = 0f; canvasOffsetY = 0f
        val m = map
        if (m != null && m.locationComponent.isLocationComponentActivated) {
            m.locationComponent.cameraMode = CameraMode.TRACKING_GPS
            // Makes follow jump the camera straight to the fix.
            trackingZoom = 0.0
            follow()
        }
        if (useCanvas) drawCanvas()
    }

    fun zoomBy(delta: Double) {
        // The offset is kept within −5 to +3 levels of the speed-based zoom.
        zoomOffset = (zoomOffset + delta).coerceIn(-5.0, 3.0)
        val m = map
        if (!useCanvas && m != null) {
            if (following) { trackingZoom = 0.0; follow() }  // re-zooms with the new offset at driving pace
            else m.animateCamera(CameraUpdateFactory.zoomBy(delta), 300)
        } else {
            drawCanvas()
        }
    }

    private var following = true

    private fun stopFollowing() {
        if (following) {
            following = false
            val m = map
            if (m != null && m.locationComponent.isLocationComponentActivated) {
                m.locationComponent.cameraMode = CameraMode.NONE
            }
        }
    }

    // --- NavHub listener ---

    override fun onNavChanged(what: Int) {
        // Bits of what: STYLE reloads the style (map mode only), ROUTE pushes the route, STATE
        // feeds the position.
        if ((what and NavHub.STYLE) != 0 && !useCanvas) {
            forceBuiltin = false          // try a (possibly new) imported region map again
            loadStyle()
        }
        if ((what and NavHub.ROUTE) != 0) showRoute()
        if ((what and NavHub.STATE) != 0) {
            // After arrival/stop, clear the line on the next update.
            if (!NavHub.state.active) showRoute()
            follow()
        }
        if (useCanvas) drawCanvas()
    }

    // --- MAP mode ---

    private fun start() {
        val c = container ?: return
        // A VirtualDisplay needs a real surface with a non-zero size; otherwise wait for the next
        // onSurfaceAvailable.
        if (c.surface == null || c.width <= 0 || c.height <= 0) return
        if (!useCanvas) {
            try {
                startMap(c)
            } catch (e: Throwable) {
                Log.w(TAG, "MapLibre on the car surface failed, drawing on a canvas", e)
                // Drop whatever part of the map came up. useCanvas is only ever set true, so this
                // renderer stays on the canvas from here on.
                teardownMap()
                useCanvas = true
            }
        }
        if (useCanvas) drawCanvas()
    }

    private fun startMap(c: SurfaceContainer) {
        MapLibre.getInstance(carContext.applicationContext)
        MapLibre.setConnected(true)
        val dm = carContext.getSystemService(DisplayManager::class.java)
        val vd = dm.createVirtualDisplay("imaps-car-map", c.width, c.height, c.dpi, c.surface, 0)
            ?: throw IllegalStateException("no virtual display")
        display = vd
        // The Presentation puts the MapView's window on the virtual display, so it renders into
        // the head unit surface.
        val pres = Presentation(carContext, vd.display)
        presentation = pres

        val opts = MapLibreMapOptions.createFromAttributes(pres.context)
            .textureMode(false)            // SurfaceView rendering
            .compassEnabled(false).logoEnabled(false).attributionEnabled(false)
        val mv = MapView(pres.context, opts)
        mapView = mv
        pres.setContentView(mv)
        pres.show()

        // No Activity owns this MapView, so its lifecycle is driven by hand here and in
        // teardownMap.
        mv.onCreate(null); mv.onStart(); mv.onResume()
        // If the style fails to load, retry once with the built-in style; if that fails too,
        // switch to the canvas.
        mv.addOnDidFailLoadingMapListener { msg ->
            Log.w(TAG, "style failed: $msg")
            main.post {
                // Ignore failures reported by a MapView that has since been torn down or replaced.
                if (mapView !== mv) return@post
                if (!forceBuiltin) { forceBuiltin = true; loadStyle() }
                else switchToCanvas()
            }
        }
        mv.getMapAsync { m ->
            map = m
            m.uiSettings.setAllGesturesEnabled(false)   // gestures are routed from the host
            m.uiSettings.setCompassEnabled(false)
            m.uiSettings.setLogoEnabled(false)
            m.uiSettings.setAttributionEnabled(false)
            loadStyle()
        }

        // If the map hasn't produced a style within 20s, fall back to the canvas so the screen
        // is never blank.
        val since = SystemClock.elapsedRealtime()
        main.postDelayed({
            // styleLoadedAt < since means no style has loaded since this MapView started. The
            // mapView check ignores a timer left over from a torn-down map.
            if (mapView === mv && style == null && styleLoadedAt < since) {
                switchToCanvas()
            }
        }, 20_000L)
    }

    private fun switchToCanvas() {
        // Repeat calls (timeout and style failure) do nothing.
        if (useCanvas) return
        teardownMap()
        useCanvas = true
        drawCanvas()
    }

    private fun teardownMap() {
        val mv = mapView
        // Clear state before destroying the view. A null styleKey makes the next loadStyle
        // re-apply even an unchanged style.
        mapView = null; map = null; style = null; styleKey = null; routeShown = null
        trackingZoom = 0.0
        try { mv?.onPause(); mv?.onStop(); mv?.onDestroy() } catch (e: Exception) {
            Log.w(TAG, "map teardown", e)
        }
        // Dismiss the presentation before releasing its VirtualDisplay.
        try { presentation?.dismiss() } catch (_: Exception) {}
        presentation = null
        display?.release()
        display = null
    }

    /** Set when the imported region map failed to load — falls back to the built-in style. */
    private var forceBuiltin = false

    private fun loadStyle() {
        val m = map ?: return
        val path = if (!forceBuiltin) NavHub.stylePath(carContext) else null
        // Re-apply only when the style actually changes (file path + mtime).
        val key = if (path == null) "builtin" else "$path@${File(path).lastModified()}"
        if (key == styleKey) return
        styleKey = key

        // Use the plain built-in style when there is no style file or it can't be read.
        val json = path?.let {
            // On a read failure the key stays path-based, so the built-in style remains until the
            // file's mtime changes.
            try { File(it).readText() } catch (e: Exception) { Log.w(TAG, "style read", e); null }
        } ?: EMPTY_STYLE
        // Cleared so that showRoute, follow and the 20s timeout treat the map as styleless until
        // the new style finishes.
        style = null
        m.setStyle(Style.Builder().fromJson(json)) { st ->
            if (map !== m) return@setStyle   // torn down (or superseded) while the style parsed
            style = st
            styleLoadedAt = SystemClock.elapsedRealtime()
            // The new style has a fresh, empty route source, so the identity check in showRoute
            // must not skip re-pushing the same route.
            routeShown = null
            addRouteLayers(st)
            activatePuck(m, st)
            showRoute()
            // Forces follow to place the camera outright instead of easing from the old zoom.
            trackingZoom = 0.0
            follow()
        }
    }

    private fun addRouteLayers(st: Style) {
        st.addSource(GeoJsonSource(SRC_ROUTE))
        // Casing: a darker blue line drawn under the fill.
        val casing = LineLayer(LAYER_CASING, SRC_ROUTE).withProperties(
            PropertyFactory.lineColor(Color.parseColor("#0B4FA8")),
            PropertyFactory.lineWidth(
                Expression.interpolate(
                    Expression.exponential(1.5f), Expression.zoom(),
                    Expression.stop(10, 4.0f), Expression.stop(14, 9.0f), Expression.stop(18, 26.0f),
                )),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
        )
        // Fill: a brighter blue line on top of the casing.
        val line = LineLayer(LAYER_LINE, SRC_ROUTE).withProperties(
            PropertyFactory.lineColor(Color.parseColor("#2F8FE6")),
            PropertyFactory.lineWidth(
                Expression.interpolate(
                    Expression.exponential(1.5f), Expression.zoom(),
                    Expression.stop(10, 2.5f), Expression.stop(14, 6.0f), Expression.stop(18, 19.0f),
                )),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
        )
        // Put the route under the first symbol layer so labels stay legible; with no symbol layer
        // (e.g. the background-only built-in style) add it on top so it is always drawn.
        val firstSymbol = st.layers.firstOrNull { it is SymbolLayer }?.id
        // The casing goes in first, and the fill is placed above it so it draws on top.
        if (firstSymbol != null) st.addLayerBelow(casing, firstSymbol) else st.addLayer(casing)
        st.addLayerAbove(line, LAYER_CASING)
    }

    private fun activatePuck(m: MapLibreMap, st: Style) {
        try {
            // Uses the same context the MapView was built with, else carContext.
            val ctx: Context = presentation?.context ?: carContext
            val opts = LocationComponentOptions.builder(ctx)
                .foregroundTintColor(TurnIcons.BLUE)
                .bearingTintColor(TurnIcons.BLUE)
                .accuracyAlpha(0f)                 // no accuracy halo on a head unit
                .pulseEnabled(false)
                .trackingGesturesManagement(false)
                .build()
            val comp = m.locationComponent
            comp.activateLocationComponent(
                LocationComponentActivationOptions.Builder(ctx, st)
                    .locationComponentOptions(opts)
                    .useDefaultLocationEngine(false)   // we feed the puck from NavHub
                    .build())
            comp.isLocationComponentEnabled = true
            comp.renderMode = RenderMode.GPS
            // Keeps the component's camera mode in step with the user's pan state.
            comp.cameraMode = if (following) CameraMode.TRACKING_GPS else CameraMode.NONE
            comp.tiltWhileTracking(TILT)
            applyPadding()
        } catch (e: Exception) {
            Log.w(TAG, "location puck", e)
        }
    }

    /** Pushes the active route into the route source, or clears it. */
    private fun showRoute() {
        val st = style ?: return
        val source = st.getSourceAs<GeoJsonSource>(SRC_ROUTE) ?: return
        val r = if (NavHub.state.active) NavHub.route else null
        // Same route object already pushed: skip the re-upload. A null route always falls through
        // so the line gets cleared.
        if (r === routeShown && r != null) return
        routeShown = r
        // A LineString needs at least two points, so a shorter route clears the line.
        if (r == null || r.size < 2) { source.setGeoJson(FeatureCollection.fromFeatures(emptyList())); return }
        val pts = ArrayList<Point>(r.size)
        // GeoJSON points are longitude first.
        for (i in 0 until r.size) pts.add(Point.fromLngLat(r.lons[i], r.lats[i]))
        source.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(pts)))
    }

    /** Driving zoom by speed band, shifted by the user's offset and clamped. */
    private fun zoomFor(speedKmh: Double?): Double {
        val s = speedKmh ?: 0.0
        val base = when {
            s < 35 -> 16.4
            s < 65 -> 16.0
            s < 95 -> 15.4
            else -> 15.0
        }
        // Example: 50 km/h gives 16.0, and with an offset of −1 that becomes 15.0. The result is
        // clamped to 3.0–19.5 regardless of offset.
        return (base + zoomOffset).coerceIn(3.0, 19.5)
    }

    /** Feed NavHub's position to the puck and pan/zoom the camera at driving pace. */
    private fun follow() {
        val m = map ?: return
        if (style == null) return
        val s = NavHub.state
        val comp = m.locationComponent
        val lat = s.lat
        val lon = s.lon
        // The puck is only fed during an active session with a known position.
        if (!comp.isLocationComponentActivated || !s.active || lat == null || lon == null) return

        val loc = Location("imaps").apply {
            latitude = lat; longitude = lon
            s.heading?.let { bearing = it.toFloat() }
            // km/h to m/s, which Location.speed expects.
            s.speedKmh?.let { speed = (it / 3.6).toFloat() }
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        comp.forceLocationUpdate(loc)

        if (!following) return
        val z = zoomFor(s.speedKmh)
        // 0.0 means the camera has not been placed for this style or zoom change. zoomFor never
        // returns below 3.0, so a real zoom can't collide with it.
        if (trackingZoom == 0.0) {
            val pos = CameraPosition.Builder()
                .target(LatLng(lat, lon))
                .zoom(z).tilt(TILT).bearing(s.heading ?: 0.0)
                .build()
            m.moveCamera(CameraUpdateFactory.newCameraPosition(pos))
            trackingZoom = z
            comp.cameraMode = CameraMode.TRACKING_GPS
            applyPadding()
        } else if (abs(z - trackingZoom) >= 0.3) {
            trackingZoom = z
            comp.zoomWhileTracking(z, 1500)   // re-zooms only at speed-band crossings
        }
    }

    /** Pads the camera to the visible area, placing the puck 38% of the way down it. */
    private fun applyPadding() {
        val m = map ?: return
        val c = container ?: return
        val v = visibleArea ?: Rect(0, 0, c.width, c.height)
        if (v.width() <= 0 || v.height() <= 0) return
        // The top inset is 38% of the visible height below its top, and the other sides trim to
        // the visible area. Example: a visible area from 0 to 480 gives a top inset of 182.4, so
        // the camera centre falls in the middle of the remaining 182 to 480 band.
        val vertical = v.top + v.height() * 0.38
        val pad = doubleArrayOf(
            v.left.toDouble(),
            vertical,
            (c.width - v.right).toDouble(),
            (c.height - v.bottom).toDouble()
        )
        val comp = m.locationComponent
        // While tracking, padding must go through the location component; otherwise it is set on
        // the map directly.
        if (comp.isLocationComponentActivated && following) {
            comp.paddingWhileTracking(pad, 300)
        } else {
            m.setPadding(pad[0].toInt(), pad[1].toInt(), pad[2].toInt(), pad[3].toInt())
        }
    }

    // --- FALLBACK canvas render ---

    private fun drawCanvas() {
        if (!useCanvas) return
        val c = container ?: return
        val surface = c.surface ?: return
        if (!surface.isValid) return
        // lockCanvas can throw or return null; either way this frame is skipped.
        val canvas = try { surface.lockCanvas(null) } catch (e: Exception) { Log.w(TAG, "lockCanvas", e); return }
            ?: return
        try {
            paintFallback(canvas, c)
        } finally {
            // Always post the buffer, even if drawing threw — leaving it locked freezes the screen.
            try { surface.unlockCanvasAndPost(canvas) } catch (_: Exception) {}
        }
    }

    private fun paintFallback(canvas: Canvas, c: SurfaceContainer) {
        val bg = if (dark) "#1E232B" else "#ECE9E2"
        canvas.drawColor(Color.parseColor(bg))
        val s = NavHub.state
        val route = if (s.active) NavHub.route else null
        val area = visibleArea ?: Rect(0, 0, c.width, c.height)

        // Anchor: the live fix if we have one, else the route's first point (so a stopped session
        // still shows the route). Nothing to project → background only.
        val lat = s.lat ?: route?.lats?.firstOrNull() ?: return
        val lon = s.lon ?: route?.lons?.firstOrNull() ?: return
        // Car-up while following; north-up once the user has panned.
        val heading = if (following) (s.heading ?: 0.0) else 0.0
        // The canvas uses half a level less than the map would, a scale of about 0.71.
        val z = zoomFor(s.speedKmh) - 0.5
        // Density relative to 160 dpi, never below 1.
        val dpi = (c.dpi / 160.0).coerceAtLeast(1.0)
        // Pixels per metre at zoom z in Web Mercator (256-px tiles over the equator length, shrunk
        // by cos(lat)), scaled by density. Example: z=16, lat 32°, dpi factor 1 gives 16,777,216 /
        // (0.848 × 40,075,016) ≈ 0.49 px per metre.
        val px = 2.0.pow(z) * 256.0 / (cos(Math.toRadians(lat)) * 4.0075016e7) * dpi

        val cx = area.exactCenterX() + canvasOffsetX
        // The anchor sits 70% of the way down the visible area, plus any user pan.
        val cy = area.top + area.height() * 0.70f + canvasOffsetY
        // Flat-earth approximation around the anchor: 111,320 m per degree of latitude, narrowed
        // by cos(lat) for longitude.
        val mPerDegLon = 111320.0 * cos(Math.toRadians(lat))
        val mPerDegLat = 111320.0
        val hr = Math.toRadians(heading)
        val cosH = cos(hr); val sinH = sin(hr)

        fun project(pLat: Double, pLon: Double): Pair<Float, Float> {
            val dx = (pLon - lon) * mPerDegLon
            val dy = (pLat - lat) * mPerDegLat
            // Rotate world into car-up screen coords.
            val rx = dx * cosH - dy * sinH
            val ry = dx * sinH + dy * cosH
            return Pair((cx + rx * px).toFloat(), (cy - ry * px).toFloat())
        }

        if (route != null && route.size >= 2) {
            val path = Path()
            for (i in 0 until route.size) {
                val (x, y) = project(route.lats[i], route.lons[i])
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Example: dpi factor 2 gives a 12 px fill over a 19.2 px casing.
            val w = (6.0 * dpi).toFloat()
            val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                color = Color.parseColor("#0B4FA8"); strokeWidth = w * 1.6f   // casing
            }
            canvas.drawPath(path, routePaint)
            routePaint.color = Color.parseColor("#2F8FE6"); routePaint.strokeWidth = w   // fill
            canvas.drawPath(path, routePaint)
        }

        val fixLat = s.lat
        val fixLon = s.lon
        if (fixLat != null && fixLon != null) {
            val arrowSize = (36.0 * dpi).toInt()
            val arrow = TurnIcons.carArrow(arrowSize)
            val (x, y) = project(fixLat, fixLon)
            canvas.save()
            // Only when north-up does the arrow itself turn to the heading; car-up already aligns
            // it.
            if (!following) canvas.rotate((s.heading ?: 0.0).toFloat(), x, y)
            canvas.drawBitmap(arrow, x - arrowSize / 2f, y - arrowSize / 2f, null)
            canvas.restore()
        }
    }

    companion object {
        private const val TAG = "iMapsCarMap"
        private const val SRC_ROUTE = "imaps-car-route"
        private const val LAYER_CASING = "imaps-car-route-casing"
        private const val LAYER_LINE = "imaps-car-route-line"
        private const val TILT = 45.0

        /** Plain background style, applied when no style file is available. */
        private const val EMPTY_STYLE =
            "{\"version\":8,\"name\":\"imaps-car-empty\",\"sources\":{}," +
                "\"layers\":[{\"id\":\"bg\",\"type\":\"background\"," +
                "\"paint\":{\"background-color\":\"#ECE9E2\"}}]}"
    }
}
