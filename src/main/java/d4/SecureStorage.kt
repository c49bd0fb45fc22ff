/*
 * Keeps secure storage's values in SharedPreferences. deleteAll clears them and reports through a
 * Callback. shouldRetry logs a failed operation and, when resetOnError is set, drops the failing
 * key so a retry starts without it. ReplyResult turns a reply function into a method-call Result.
 */
package d4

import android.content.SharedPreferences
import android.util.Log

// Success and failure callbacks.
interface Callback {
    fun onSuccess(value: Any?)

    fun onError(e: Exception)
}

// The secure storage: its values in preferences, and its options.
class SecureStorage(@JvmField val preferences: SharedPreferences, @JvmField val options: Options) {
    // resetOnError: on an error, delete the data rather than keep what can no longer be read.
    class Options(@JvmField val resetOnError: Boolean)

    // Deletes all the data, then reports success.
    fun deleteAll(editor: SharedPreferences.Editor, callback: Callback) {
        /**
         * apply commits in memory at once and writes to disk in the background, so success is
         * reported before the data is on disk.
         */
        editor.clear().apply()
        callback.onSuccess(null)
    }

    companion object {
        @JvmField val charset = Charsets.UTF_8

        // A failed op is retried once only with resetOnError: the key's stored value goes first.
        fun shouldRetry(storage: SecureStorage, op: String, key: String, e: Exception): Boolean {
            // The failure is always logged, whether or not a retry follows.
            Log.w("FlutterSecureStorage", "Failed to $op $key", e)
            if (storage.options.resetOnError) storage.preferences.edit().remove(key).apply()
            // With resetOnError off, nothing is removed and the caller is told not to retry.
            return storage.options.resetOnError
        }
    }
}

// A method call's result: success and notImplemented both answer through reply.
class ReplyResult(private val reply: (Any?) -> Unit) : s4.Result {
    /**
     * A success value is wrapped in a one-element list, for example 5 replies [5]. notImplemented
     * replies plain null, so the two answers stay distinct.
     */
    override fun success(value: Any?) = reply(listOf(value))

    override fun notImplemented() = reply(null)
}
