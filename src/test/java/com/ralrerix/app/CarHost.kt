package com.ralrerix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Surface
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import com.ralrerix.app.car.NavCarAppService
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the hosts for the tests and the start example: the phone's Dart side (through the Flutter
 * stand-in), and the head unit (androidx.car.app's testing host) with a display surface.
 */
class CarHost {
    val phone = Robolectric.buildActivity(MainActivity::class.java).setup()
    val dart = phone.get().flutterEngine!!.dartExecutor.binaryMessenger
    val toDart = ArrayList<String>()
    val carContext: TestCarContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
    val session = SessionController(NavCarAppService().onCreateSession(), carContext, Intent())
    val nav: TestNavigationManager get() = carContext.getCarService(TestNavigationManager::class.java)
    val surface = HeadUnitSurface(800, 480)

    init {
        dart.dartReceiver = { _, call: MethodCall -> toDart += "${call.method} ${call.arguments}" }
        session.moveToState(Lifecycle.State.RESUMED)
    }

    /** The session's first screen, driven through its lifecycle as the head unit would. */
    val screen: Screen = carContext.getCarService(TestScreenManager::class.java).screensPushed.last()
    private val screenController = ScreenController(screen).moveToState(Lifecycle.State.RESUMED)

    fun template(): NavigationTemplate = screen.onGetTemplate() as NavigationTemplate

    fun send(method: String, arguments: Any? = null) {
        dart.callFromDart(CHANNEL, method, arguments)
        idle()
    }

    fun click(action: Action) {
        action.onClickDelegate!!.sendClick(NoDone)
        idle()
    }

    /** What the session registered for the head unit's surface and gestures: the car map. */
    val surfaceCallback: SurfaceCallback get() = carContext.getCarService(TestAppManager::class.java).surfaceCallback!!

    /** Hands the car map the head unit's surface, with the visible area [visible]. */
    fun showSurface(visible: Rect = Rect(0, 0, 800, 480)) {
        val callback = surfaceCallback
        callback.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
        callback.onVisibleAreaChanged(visible)
        idle()
    }

    fun close() {
        screenController.moveToState(Lifecycle.State.DESTROYED)
        session.moveToState(Lifecycle.State.DESTROYED)
        phone.pause().stop().destroy()
        idle()
    }

    companion object {
        const val CHANNEL = "com.ralrerix.app/navigation"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** A guidance state as the Dart side sends it; [extra] replaces or adds fields. */
        fun guidance(vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf(
            "active" to true, "lat" to 48.0, "lon" to 11.0, "heading" to 0.0, "speedKmh" to 20.0,
            "type" to "turn", "modifier" to "right", "street" to "Main Street",
            "instruction" to "Turn right onto Main Street", "distanceM" to 340.0,
            "thenType" to "turn", "thenModifier" to "left",
            "remainingM" to 12400.0, "remainingS" to 1510.0, "etaEpochMs" to 1_800_000_000_000.0,
            "lanes" to listOf(
                mapOf("ind" to listOf("left"), "valid" to false),
                mapOf("ind" to listOf("straight", "right"), "valid" to true),
            ),
        ) + extra
    }

    private object NoDone : androidx.car.app.OnDoneCallback
}

/** The head unit's display: each frame that the car map posts lands in [frame]. */
class HeadUnitSurface(width: Int, height: Int) : Surface() {
    val frame: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    var frames = 0

    override fun isValid() = true

    override fun lockCanvas(inOutDirty: Rect?) = Canvas(frame)

    override fun unlockCanvasAndPost(canvas: Canvas) {
        frames++
    }
}
