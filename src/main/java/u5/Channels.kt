/*
 * Provides channel helpers for the coroutine blocks. They create an offering channel, wait for a
 * producer's channel to close, report a non-suspending send as a value, and supply a ProducerScope
 * whose channel closes with its coroutine.
 */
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

object Channels {
    /**
     * overflow must be a BufferOverflow or null, or the cast throws; null means SUSPEND.
     */
    fun create(capacity: Int, overflow: Any?, flags: Int) = OfferChannel(Channel(capacity, overflow as BufferOverflow? ?: BufferOverflow.SUSPEND))

    // awaitClose: waits until the producer's channel closes or the producer is cancelled, then runs block.
    fun awaitClose(scope: Producer, block: () -> Unit, continuation: Continuation<Any?>): Any? = (suspend {
        try {
            // The handler runs at once if the channel is already closed. A channel accepts one
            // invokeOnClose handler, so this can wait only once per producer. Cancellation ends
            // the wait with CancellationException.
            suspendCancellableCoroutine<Unit> { waiter -> scope.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            // finally runs block both on close and on cancellation, for example to unregister a
            // callback.
            block()
        }
    }).startCoroutineUninterceptedOrReturn(continuation)
}

// A channel; offerResult is trySend, answering Closed when closed, Failed when full, and the element
// when sent.
class OfferChannel(channel: Channel<Any?>) : Channel<Any?> by channel {
    fun offerResult(element: Any?): Any? {
        val result = trySend(element)
        // Closed is checked first because a closed result is also a failure. A full buffer gives
        // Failed, and a closed channel gives Closed with its close cause, which is null after a
        // plain close.
        return if (result.isClosed) Closed(result.exceptionOrNull()) else if (result.isFailure) Failed() else element
    }
}

/**
 * Open so that Closed can extend it; a test for Failed matches both.
 */
open class Failed

class Closed(@JvmField val cause: Throwable?) : Failed()

// The producer: start runs the block as a coroutine in context, and its channel closes when that ends.
class Producer(private val context: CoroutineContext, private val queue: OfferChannel) : ProducerScope<Any?>, Channel<Any?> by queue {
    /**
     * Set when the launched coroutine starts, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var coroutineContext: CoroutineContext
    /**
     * The producer is its own send channel, so sends go into queue.
     */
    override val channel: SendChannel<Any?> get() = this

    fun start(start: CoroutineStart, receiver: Any?, block: n5.SuspendFunction) {
        // Runs in a scope over context, which adds a Job when context has none. When the coroutine
        // completes, normally or not, the channel closes with its cause, which is null after a
        // normal end.
        CoroutineScope(context).launch(start = start) {
            // Recorded first, so the block sees the producer's running context as its scope.
            this@Producer.coroutineContext = coroutineContext
            block(receiver)
        }.invokeOnCompletion { close(it) }
    }
}
