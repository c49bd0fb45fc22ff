/*
 * Builds flow steps from a kind and two captured objects, and provides the write actor's pending
 * counter. The casts are unchecked, so first and second must have the types their kind expects.
 * Otherwise the call or collection throws ClassCastException.
 */
@file:Suppress("UNCHECKED_CAST")

package r4

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

// Kind 0 is a reply: reply hands the list to the function first. As a flow, kind 9 is flow second
// with step first run on start, 11 is takeWhile step second over flow first, 10 is dropWhile step
// second over flow first.
class Step(private val first: Any?, private val second: Any?, private val kind: Int, flag: Boolean) : Flow<Any?> {
    /**
     * Only for kind 0; first must be a function taking the list.
     */
    fun reply(list: List<*>?) {
        (first as (List<*>?) -> Unit)(list)
    }

    /**
     * Every kind other than 9 and 11 takes the dropWhile branch.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = when (kind) {
        // The start step receives the downstream collector, so it can emit values before the
        // upstream's first one.
        9 -> (second as Flow<Any?>).onStart { (first as n5.SuspendFunction)(this) }
        // Stops at the first value the step rejects, without emitting it. dropWhile instead skips
        // values until the first rejection and then passes all the rest.
        11 -> (first as Flow<Any?>).takeWhile { (second as n5.SuspendFunction)(it) as Boolean }
        else -> (first as Flow<Any?>).dropWhile { (second as n5.SuspendFunction)(it) as Boolean }
    }.collect(collector)
}

// Kind 2: the write actor's count of pending messages.
class Counter(@JvmField val kind: Int) {
    /**
     * Starts at zero and can be changed atomically from any thread.
     */
    @JvmField val count = AtomicInteger()
}

interface ExceptionHandler
