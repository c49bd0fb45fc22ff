package u5

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object j_2 {
    fun a(capacity: Int, overflow: Any?, flags: Int) = c_2(Channel(capacity, overflow as BufferOverflow? ?: BufferOverflow.SUSPEND))

    // awaitClose: waits until the producer's channel closes or the producer is cancelled, then runs block.
    fun b(scope: p_2, block: () -> Unit, continuation: Continuation<Any?>): Any? = (suspend {
        try {
            suspendCancellableCoroutine<Unit> { waiter -> scope.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            block()
        }
    }).startCoroutineUninterceptedOrReturn(continuation)
}

// A channel; o is trySend, answering h_2 when closed, i_2 when full, and the element when sent.
class c_2(channel: Channel<Any?>) : Channel<Any?> by channel {
    fun o(element: Any?): Any? {
        val result = trySend(element)
        return if (result.isClosed) h_2(result.exceptionOrNull()) else if (result.isFailure) i_2() else element
    }
}

open class i_2

class h_2(@JvmField val a: Throwable?) : i_2()

// The producer: X runs the block as a coroutine in context, and its channel closes when that ends.
class p_2(private val context: CoroutineContext, private val queue: c_2) : ProducerScope<Any?>, Channel<Any?> by queue {
    override lateinit var coroutineContext: CoroutineContext
    override val channel: SendChannel<Any?> get() = this

    fun X(start: CoroutineStart, receiver: Any?, block: n5.p_2) {
        CoroutineScope(context).launch(start = start) {
            this@p_2.coroutineContext = coroutineContext
            block(receiver)
        }.invokeOnCompletion { close(it) }
    }
}
