/*
 * Provides flow helpers that can be driven with an explicit continuation. Each one wraps suspend
 * code in a lambda started on that continuation, answering the result or COROUTINE_SUSPENDED. The
 * visibility suppression lets firstOrNull catch the library's AbortFlowException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package v5

import app.datastore.internal.EmitAdapter
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.flow.onCompletion

// A collector that the blocks call with an explicit continuation: emitOrSuspend is emit.
open class Collector(downstream: FlowCollector<Any?>) : FlowCollector<Any?> by downstream {
    /**
     * Answers COROUTINE_SUSPENDED when the downstream suspends, and continuation resumes once it
     * has taken the value.
     */
    fun emitOrSuspend(value: Any?, continuation: Continuation<Any?>): Any? = (suspend { emit(value) }).startCoroutineUninterceptedOrReturn(continuation)
}

// A collector that only throws its error.
class ThrowingCollector(@JvmField val cause: Throwable) : Collector(FlowCollector { throw cause })

object Flows {
    // Emits every value the channel receives until it closes; consumed, so the channel is cancelled after.
    fun emitAll(collector: FlowCollector<Any?>, channel: ReceiveChannel<Any?>, consume: Boolean, continuation: Continuation<Any?>): Any? =
        (suspend { collector.emitAll(channel) }).startCoroutineUninterceptedOrReturn(continuation)

    // The flow's first value, or null when it ends empty; EmitAdapter kind 3 stops it after one.
    fun firstOrNull(flow: Flow<Any?>, continuation: Continuation<Any?>): Any? = (suspend {
        // Holds the first value and stays null if the flow emits nothing.
        val first = Ref.ObjectRef<Any?>()
        val adapter = EmitAdapter(3, first)
        try {
            flow.collect(adapter)
        } catch (e: AbortFlowException) {
            // Only this adapter's abort is swallowed. An abort owned by another collector is
            // rethrown so that collector can stop its own flow.
            if (e.owner !== adapter) throw e
        }
        // A flow of 7 then 8 answers 7. An empty flow answers null, as does a flow whose first
        // value is null.
        first.element
    }).startCoroutineUninterceptedOrReturn(continuation)
}

// The flow, then action with the cause it ended with (null when it ended normally).
class CompletionFlow(private val flow: Flow<Any?>, private val action: n5.SuspendFunction) : Flow<Any?> {
    /**
     * This collects the whole flow, so action runs only after the collector has seen every value.
     */
    fun collectOrSuspend(collector: Collector, continuation: Continuation<Any?>): Any? = (suspend { collect(collector) }).startCoroutineUninterceptedOrReturn(continuation)

    /**
     * onCompletion passes null on a normal end and the exception on failure or cancellation; that
     * exception is still rethrown after action runs.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = flow.onCompletion { action(it) }.collect(collector)
}
