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

object u {
    fun c(context: CoroutineContext, added: CoroutineContext, flag: Boolean) = context + added

    // launch: the block gets the new coroutine as its value.
    fun h(scope: CoroutineScope, block: n5.p_2) = scope.launch { block(this) }

    // withContext: the block gets a scope over the new context as its value.
    fun o(context: CoroutineContext, block: n5.p_2, continuation: Continuation<Any?>): Any? =
        (suspend { withContext(context) { block(this) } }).startCoroutineUninterceptedOrReturn(continuation)
}

// A job's state, read through i: an l0_2 until it completes, then its outcome.
open class w0_2 {
    @Volatile @JvmField var state: Any? = l0_2

    companion object {
        @JvmField val i: AtomicReferenceFieldUpdater<w0_2, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(w0_2::class.java, Any::class.java, "state") as AtomicReferenceFieldUpdater<w0_2, Any?>
    }
}

object l0_2

// A CompletableDeferred: J completes it, V awaits it, G ties it to a parent job.
class k_2(active: Boolean) : w0_2() {
    private val deferred = CompletableDeferred<Any?>()

    fun G(parent: Job?) {
        parent?.invokeOnCompletion { deferred.cancel() }
    }

    fun J(value: Any?) = completeWith(Result.success(value))

    fun completeWith(result: Result<Any?>) {
        state = result
        deferred.completeWith(result)
    }

    fun V(continuation: Continuation<Any?>): Any? = (suspend { deferred.await() }).startCoroutineUninterceptedOrReturn(continuation)
}
