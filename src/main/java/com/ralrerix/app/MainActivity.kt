/*
 * Hosts the phone's Flutter UI and ties NavHub's channel to the engine's lifetime: it attaches
 * once the engine is configured and detaches before the engine is cleaned up.
 */
package com.ralrerix.app

import com.ralrerix.app.car.NavHub
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The phone's Flutter UI; it connects NavHub to its engine. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        NavHub.attach(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        NavHub.detach()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
