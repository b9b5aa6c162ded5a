// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program and is not served).
// It carries method calls as objects, with no codec, between the native MethodChannels and a
// Dart side played in-process: callFromDart sends a call to the channel's handler, and
// dartReceiver is told of each call the native side invokes.
package io.flutter.plugin.common

class BinaryMessenger {

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The played Dart side: gets (channel, call) for each invokeMethod of the native side. */
    var dartReceiver: ((String, MethodCall) -> Unit)? = null

    /**
     * Calls [method] on [channel] as the Dart side would, and returns the handler's answer.
     * Throws when nothing handles the channel or the handler reports an error.
     */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Any? {
        val handler = handlers[channel] ?: throw IllegalStateException("no handler on $channel")
        var answer: Any? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                throw IllegalStateException("$errorCode: $errorMessage")
            }
            override fun notImplemented() { throw UnsupportedOperationException("$channel.$method") }
        })
        return answer
    }
}
