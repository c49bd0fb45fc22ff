package h4

// Kind 0: a mutable map.
class a0_2(@JvmField val kind: Int) : java.util.HashMap<Any?, Any?>()

// Kind 1: offers each value to the producer scope's channel.
class n_2(@JvmField val kind: Int, private val scope: Any?) : q.a_2 {
    override fun accept(value: Any?) {
        (scope as u5.p_2).trySend(value)
    }
}
