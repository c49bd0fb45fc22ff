package d4

import android.content.SharedPreferences
import android.util.Log

// Success and failure callbacks.
interface Callback {
    fun b(value: Any?)

    fun p(e: Exception)
}

// The secure storage: its values in c; a_3 its options.
class SecureStorage(@JvmField val c: SharedPreferences, @JvmField val a_3: Options) {
    // d: on an error, delete the data rather than keep what can no longer be read.
    class Options(@JvmField val d: Boolean)

    // Deletes all the data, then reports success.
    fun g(editor: SharedPreferences.Editor, callback: Callback) {
        editor.clear().apply()
        callback.b(null)
    }

    companion object {
        @JvmField val f = Charsets.UTF_8

        // A failed op is retried once only with resetOnError: the key's stored value goes first.
        fun a(storage: SecureStorage, op: String, key: String, e: Exception): Boolean {
            Log.w("FlutterSecureStorage", "Failed to $op $key", e)
            if (storage.a_3.d) storage.c.edit().remove(key).apply()
            return storage.a_3.d
        }
    }
}

// A method call's result: c is success, a is notImplemented; both answer through reply.
class ReplyResult(private val reply: (Any?) -> Unit) : s4.Result {
    override fun c(value: Any?) = reply(listOf(value))

    override fun a() = reply(null)
}
