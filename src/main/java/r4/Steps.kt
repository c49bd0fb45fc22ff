@file:Suppress("UNCHECKED_CAST")

package r4

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

// Kind 0 is a reply: e hands the list to the function a. As a flow, kind 9 is flow b with step a
// run on start, 11 is takeWhile step b over flow a, 10 is dropWhile step b over flow a.
class Step(private val a: Any?, private val b: Any?, private val kind: Int, flag: Boolean) : Flow<Any?> {
    fun e(list: List<*>?) {
        (a as (List<*>?) -> Unit)(list)
    }

    override suspend fun collect(collector: FlowCollector<Any?>) = when (kind) {
        9 -> (b as Flow<Any?>).onStart { (a as n5.SuspendFunction)(this) }
        11 -> (a as Flow<Any?>).takeWhile { (b as n5.SuspendFunction)(it) as Boolean }
        else -> (a as Flow<Any?>).dropWhile { (b as n5.SuspendFunction)(it) as Boolean }
    }.collect(collector)
}

// Kind 2: the write actor's count of pending messages.
class Counter(@JvmField val kind: Int) {
    @JvmField val i = AtomicInteger()
}

interface ExceptionHandler
