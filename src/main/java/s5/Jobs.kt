/*
 * Wraps kotlinx coroutines for callers that pass continuations by hand. It covers launching,
 * switching context, and a deferred result whose state is also a field an updater can reach. Calls
 * that may suspend answer their value or COROUTINE_SUSPENDED, and in the second case the
 * continuation is resumed later.
 */
@file:Suppress("UNCHECKED_CAST")

package s5

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Coroutines {
    /**
     * Elements of added replace those of context with the same key, so a dispatcher in added wins.
     */
    fun newCoroutineContext(context: CoroutineContext, added: CoroutineContext, flag: Boolean) = context + added

    // launch: the block gets the new coroutine as its value.
    fun launch(scope: CoroutineScope, block: n5.SuspendFunction) = scope.launch { block(this) }

    // withContext: the block gets a scope over the new context as its value.
    fun withContext(context: CoroutineContext, block: n5.SuspendFunction, continuation: Continuation<Any?>): Any? =
        (suspend { withContext(context) { block(this) } }).startCoroutineUninterceptedOrReturn(continuation)
}

// A job's state, read through stateUpdater: an Incomplete until it completes, then its outcome.
open class JobState {
    /**
     * Starts as Incomplete, and completeWith replaces it with a Result.
     */
    @Volatile @JvmField var state: Any? = Incomplete

    companion object {
        /**
         * Lets callers compare-and-set state without a lock; the field name given must match the
         * field.
         */
        @JvmField val stateUpdater: AtomicReferenceFieldUpdater<JobState, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobState::class.java, Any::class.java, "state") as AtomicReferenceFieldUpdater<JobState, Any?>
    }
}

object Incomplete

// A CompletableDeferred; initParentJob ties it to a parent job.
class DeferredResult(active: Boolean) : JobState() {
    private val deferred = CompletableDeferred<Any?>()

    fun initParentJob(parent: Job?) {
        // When the parent completes for any reason, the deferred is cancelled unless it has
        // already completed. With no parent, nothing is tied.
        parent?.invokeOnCompletion { deferred.cancel() }
    }

    fun complete(value: Any?) = completeWith(Result.success(value))

    fun completeWith(result: Result<Any?>) {
        // state is written before the deferred completes, so an awaiter resumed by it finds state
        // already set.
        state = result
        deferred.completeWith(result)
    }

    /**
     * Answers the value at once if already complete, and COROUTINE_SUSPENDED otherwise. If the
     * deferred was cancelled, await throws CancellationException.
     */
    fun await(continuation: Continuation<Any?>): Any? = (suspend { deferred.await() }).startCoroutineUninterceptedOrReturn(continuation)
}
