/*
 * Models method calls to the Dart side: a call, the result it is answered through, and a channel
 * that hands each call straight to one handler.
 */
package s4

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

// A method call's result.
interface Result {
    fun success(value: Any?)

    fun notImplemented()
}

fun interface MethodCallHandler {
    fun onMethodCall(methodCall: MethodCall, result: Result)
}

// The method channel to the Dart side: the engine hands each call to the handler on its other end.
class MethodChannel(private val otherEnd: MethodCallHandler) {
    /**
     * Without a callback, a ReplyResult with an empty reply is used, so the handler always has a
     * result to answer.
     */
    fun invokeMethod(method: String, args: Any?, callback: Result?) = otherEnd.onMethodCall(MethodCall(method, args), callback ?: d4.ReplyResult {})
}
