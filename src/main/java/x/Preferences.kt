package x

import kotlin.coroutines.Continuation

// Preferences: a maps each key to its value.
data class b_2(val a: MutableMap<d_2, Any?> = LinkedHashMap())

data class d_2(val name: String)

// Index 1, the edit transform: update runs on a copy of the preferences, and the copy is the new data.
class c_2(private val update: n5.p_2, completion: Continuation<Any?>?, private val index: Int) : n5.p_2 {
    override suspend fun invoke(value: Any?): Any? = b_2(LinkedHashMap((value as b_2).a)).also { update(it) }
}
