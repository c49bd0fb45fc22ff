package s4

class MethodCall(@JvmField val a: String, @JvmField val b: Any?)

// A method call's result: c is success, a is notImplemented.
interface Result {
    fun c(value: Any?)

    fun a()
}

fun interface MethodCallHandler {
    fun onMethodCall(methodCall: MethodCall, result: Result)
}

// The method channel to the Dart side: the engine hands each call to the handler on its other end.
class MethodChannel(private val otherEnd: MethodCallHandler) {
    fun a(method: String, args: Any?, callback: Result?) = otherEnd.onMethodCall(MethodCall(method, args), callback ?: d4.ReplyResult {})
}
