@file:Suppress("UNCHECKED_CAST")

package s5

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias t_2 = kotlinx.coroutines.CoroutineStart

object b0_2 {
    val a: CoroutineContext = Dispatchers.Default
}

object r_2 {
    val j = Job
}

// A coroutine scope; f() is its context under the program's short names.
class s_2(override val coroutineContext: CoroutineContext) : CoroutineScope {
    fun f() = f5.i_2(coroutineContext)
}

object u {
    fun c(context: CoroutineContext, added: CoroutineContext, flag: Boolean) = f5.i_2(context + added)

    // launch: the block gets the new coroutine as its value.
    fun h(scope: s_2, block: n5.p_2) = scope.launch { block(this) }

    // withContext: the block gets a scope over the new context as its value.
    fun o(context: CoroutineContext, block: n5.p_2, continuation: Continuation<Any?>): Any? =
        (suspend { withContext(context) { block(s_2(coroutineContext)) } }).startCoroutineUninterceptedOrReturn(continuation)
}

// A job that stands in a context as itself, so g(r_2.j) finds it; h is invokeOnCompletion.
class o0_2(private val job: CompletableJob = SupervisorJob()) : CompletableJob by job {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = if (key == Job) this as E else null

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(initial, this)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = if (key == Job) EmptyCoroutineContext else this

    fun h(handler: (Throwable?) -> Unit) = invokeOnCompletion(handler)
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
