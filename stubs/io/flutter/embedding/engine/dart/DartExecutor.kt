// Stand-in for Flutter's DartExecutor (the Flutter engine is a host program and is not served):
// only its binaryMessenger, through which the native side and the played Dart side talk.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
