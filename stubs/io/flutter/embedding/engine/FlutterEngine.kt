// Stand-in for Flutter's FlutterEngine (the Flutter engine is a host program and is not served):
// it holds only the DartExecutor, whose messenger plays the Dart side in-process.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
