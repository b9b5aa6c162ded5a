package com.ralrerix.app.car

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The hub between the Flutter side (the phone UI) and the native consumers: the car screen, the
 * car map and the navigation service. The Flutter side pushes the guidance state, the route and
 * word of a style change over a method channel; the commands stop, mute and unmute go back to it.
 */
object NavHub {

    /** Told on the main looper, after the change is stored; [what] holds the bits [STATE], [ROUTE] and [STYLE]. */
    interface Listener {
        fun onNavChanged(what: Int)
    }

    const val STATE = 1
    const val ROUTE = 2
    const val STYLE = 4
    private const val CHANNEL = "com.ralrerix.app/navigation"

    @Volatile
    var state: NavState = NavState.IDLE
        private set

    @Volatile
    var route: RouteLine? = null
        private set

    /** True while a Flutter side is attached. */
    val hasFlutter: Boolean get() = channel != null

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val main = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    private var app: Context? = null

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Connects the Flutter side that talks through [messenger]. */
    fun attach(context: Context, messenger: BinaryMessenger) {
        app = context.applicationContext
        channel = MethodChannel(messenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "state" -> setState(NavState.from(call.arguments as? Map<*, *>))
                    "route" -> {
                        route = RouteLine.from(call.arguments as? Map<*, *>)
                        notifyListeners(ROUTE)
                    }
                    "style" -> notifyListeners(STYLE)
                    else -> return@setMethodCallHandler result.notImplemented()
                }
                result.success(null)
            }
        }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /** Applies "stop", "mute" or "unmute" to the state at once and passes it on to the Flutter side. */
    fun command(cmd: String) {
        when (cmd) {
            "stop" -> setState(NavState.IDLE)
            "mute", "unmute" -> setState(state.copy(muted = cmd == "mute"))
            else -> return
        }
        channel?.invokeMethod("command", cmd)
    }

    private fun setState(s: NavState) {
        state = s
        app?.let { NavService.sync(it, s) }
        notifyListeners(STATE)
    }

    private fun notifyListeners(what: Int) {
        main.post { for (l in listeners) l.onNavChanged(what) }
    }

    /** The language chosen in the app (kept in the Flutter side's shared preferences), else the device's. */
    fun appLang(context: Context): String =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.language", null)?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().language

    /** A context whose resources use [appLang]. */
    fun localized(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(appLang(context)))
        return context.createConfigurationContext(config)
    }

    /** The imported region's style file in the Flutter data folder, or null when there is none. */
    fun stylePath(context: Context): String? =
        File(context.getDir("flutter", Context.MODE_PRIVATE), "region/style.json").takeIf { it.isFile }?.path
}
