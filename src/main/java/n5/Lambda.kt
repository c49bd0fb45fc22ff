/*
 * Lets a suspend lambda be run from suspend code or with a continuation passed by hand.
 */
package n5

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// A suspend lambda: blocks written as state machines override start, lambdas written as suspend code
// override invoke, and each form runs through the other.
@Suppress("UNCHECKED_CAST")
interface SuspendFunction : suspend (Any?) -> Any? {
    /**
     * Starts invoke on the given continuation and answers its value or COROUTINE_SUSPENDED.
     * completion must be a Continuation. One of start and invoke must be overridden, because each
     * default calls the other.
     */
    fun start(value: Any?, completion: Any?): Any? =
        (this as suspend (Any?) -> Any?).startCoroutineUninterceptedOrReturn(value, completion as Continuation<Any?>)

    /**
     * The current continuation is handed to start. Whatever start answers, including
     * COROUTINE_SUSPENDED, becomes this call's result.
     */
    override suspend fun invoke(value: Any?): Any? = suspendCoroutineUninterceptedOrReturn { start(value, it) }
}
