/*
 * Stores preferences as an insertion-ordered map from named keys to values, and an edit step whose
 * result is always the updated copy, never what update returns.
 */
package x

import kotlin.coroutines.Continuation

// Preferences: map holds each key's value.
data class Preferences(val map: MutableMap<Key, Any?> = LinkedHashMap())

data class Key(val name: String)

// Index 1, the edit transform: update runs on a copy of the preferences, and the copy is the new data.
class Edit(private val update: n5.SuspendFunction, completion: Continuation<Any?>?, private val index: Int) : n5.SuspendFunction {
    override suspend fun invoke(value: Any?): Any? = Preferences(LinkedHashMap((value as Preferences).map)).also { update(it) }
}
