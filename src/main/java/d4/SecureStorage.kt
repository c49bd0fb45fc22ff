package d4

import android.content.SharedPreferences
import android.util.Log

// Success and failure callbacks.
interface l {
    fun b(value: Any?)

    fun p(e: Exception)
}

typealias o_2 = l

// The secure storage: its values in c; a_3 its options.
class i_2(@JvmField val c: SharedPreferences, @JvmField val a_3: Options) {
    // d: on an error, delete the data rather than keep what can no longer be read.
    class Options(@JvmField val d: Boolean)

    // Deletes all the data, then reports success.
    fun g(editor: SharedPreferences.Editor, callback: o_2) {
        editor.clear().apply()
        callback.b(null)
    }

    companion object {
        @JvmField val f = Charsets.UTF_8

        // A failed op is retried once only with resetOnError: the key's stored value goes first.
        fun a(storage: i_2, op: String, key: String, e: Exception): Boolean {
            Log.w("FlutterSecureStorage", "Failed to $op $key", e)
            if (storage.a_3.d) storage.c.edit().remove(key).apply()
            return storage.a_3.d
        }
    }
}

// A method call's result: c is success, a is notImplemented; both answer through reply.
class k_2(private val reply: (Any?) -> Unit) : s4.o_2 {
    override fun c(value: Any?) = reply(listOf(value))

    override fun a() = reply(null)
}
