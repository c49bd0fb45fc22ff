/*
 * Forms the base for suspend blocks written as explicit state machines. Each resume feeds the
 * result into invokeSuspend. The block's value or exception then goes to completion, which is
 * where the caller waits.
 */
package h5

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// A resumable suspend block: create makes a fresh instance for one run, invokeSuspend runs it from
// its label.
abstract class SuspendBlock(arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    /**
     * With no completion, the block runs in the empty context.
     */
    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    abstract fun create(value: Any?, continuation: Continuation<Any?>): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    // A resume runs the block on; its value or error goes to the completion unless it suspended again.
    override fun resumeWith(result: Result<Any?>) {
        val next = try {
            // A failed resume does not throw here. It reaches invokeSuspend wrapped in
            // kotlin.Failure, for the block to rethrow through throwOnFailure.
            invokeSuspend(result.getOrElse { kotlin.Failure(it) })
        } catch (t: Throwable) {
            // An exception from the block completes the caller with failure; the non-null
            // completion is assumed here.
            completion!!.resumeWith(Result.failure(t))
            return
        }
        // COROUTINE_SUSPENDED means the block will be resumed again later, so the completion is
        // left waiting.
        if (next !== COROUTINE_SUSPENDED) completion!!.resumeWith(Result.success(next))
    }
}
