package s4

class m_2(@JvmField val a: String, @JvmField val b: Any?)

// A method call's result: c is success, a is notImplemented.
interface o_2 {
    fun c(value: Any?)

    fun a()
}

fun interface n_2 {
    fun onMethodCall(methodCall: m_2, result: o_2)
}

// The method channel to the Dart side: the engine hands each call to the handler on its other end.
class p_2(private val otherEnd: n_2) {
    fun a(method: String, args: Any?, callback: o_2?) = otherEnd.onMethodCall(m_2(method, args), callback ?: d4.k_2 {})
}
