// Stand-in for Flutter's MethodCall (the Flutter engine is a host program and is not served).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
