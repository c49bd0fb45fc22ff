/*
 * Two kind-tagged helpers: a plain HashMap, and a consumer that offers values to a producer's
 * channel.
 */
package h4

// Kind 0: a mutable map.
class ArgumentMap(@JvmField val kind: Int) : java.util.HashMap<Any?, Any?>()

// Kind 1: offers each value to the producer scope's channel.
class ChannelSender(@JvmField val kind: Int, private val scope: Any?) : q.Consumer {
    /**
     * trySend never suspends, so a value the channel can't take is not delivered.
     */
    override fun accept(value: Any?) {
        (scope as u5.Producer).trySend(value)
    }
}
