// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program and is not served):
// a plain Activity that makes a FlutterEngine when it is created, hands it to
// configureFlutterEngine and to cleanUpFlutterEngine when it is destroyed. No Dart UI runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        flutterEngine = null
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
