/*
 * Adapts the preference store for callers outside coroutines. It provides a per-thread editing
 * flag, a step that sets or removes a Long key, and a step that either runs a Java edit callback
 * or filters states by version.
 */
@file:Suppress("UNCHECKED_CAST")

package s2

import kotlin.coroutines.Continuation

// The Java-facing wrapper over store: editing is set on the thread whose edit callback runs, where
// the callback runs too, so only a nested edit sees it.
class JavaStore(@JvmField val store: t.PreferenceStore) {
    /**
     * On a thread that never set it, this reads as null, not false.
     */
    @JvmField val editing = ThreadLocal<Boolean>()
}

// Sets key to the Long on the mutable preferences; null removes the key.
class SetLong(private val key: x.Key, private val number: Long?, completion: Continuation<Any?>?) : n5.SuspendFunction {
    override suspend fun invoke(value: Any?): Any? {
        val map = (value as x.Preferences).map
        // For example, number 3 is stored under key, while null deletes the key; a null value is
        // never stored.
        if (number == null) map.remove(key) else map[key] = number
        return Unit
    }
}

// Index 0 runs the captured Java edit callback on the mutable preferences; index 1 is dropWhile's
// step, true for data states not newer than the captured state.
class StoreStep(private val captured: Any?, completion: Continuation<Any?>?, private val index: Int) : n5.SuspendFunction {
    /**
     * With index 1 and captured version 4, Data at version 3 or 4 answers true and is dropped.
     * Version 5 answers false and passes, and any state that is not Data also answers false.
     */
    override suspend fun invoke(value: Any?): Any? =
        if (index == 0) (captured as (Any?) -> Any?)(value) else value is t.Data && value.version <= (captured as t.State).version
}
