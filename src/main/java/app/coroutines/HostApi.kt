/*
 * Connects the host to the API. Messages are answered by starting the handler as a coroutine on
 * the sender's continuation. A value that may arrive after it is asked for is handed over through
 * fetch and ready. Both of those hold this instance's monitor, so a caller either finds the value
 * or is parked, and ready then resumes it.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

interface HostApi

interface MessageApi {
    fun send(message: ApiMessage, continuation: Continuation<Any?>): Any?
}

class ApiMessage(@JvmField val body: Any?)

/**
 * Code and details travel with the error, and errorMessage also becomes the Throwable's message.
 */
class ChannelError(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)

// The host side of the API: handler answers sent messages; the ready value arrives later through
// ready, and a caller that came before it parks in readyContinuation until then.
class HostApiImpl(private val handler: suspend (ApiMessage) -> Any?) : HostApi, MessageApi {
    /**
     * Written only by ready. It stays null until then, and it is also null after a failure.
     */
    @Volatile var readyValue: Any? = null
    var readyContinuation: Continuation<Any?>? = null

    /**
     * Answers the handler's result directly, or COROUTINE_SUSPENDED when the handler suspends, in
     * which case continuation is resumed later with the result.
     */
    override fun send(message: ApiMessage, continuation: Continuation<Any?>): Any? =
        handler.startCoroutineUninterceptedOrReturn(message, continuation)

    /**
     * Under the monitor, a caller either sees a value that ready already set or is stored for
     * ready to take.
     */
    @Synchronized
    fun fetch(continuation: Continuation<Any?>): Any? = readyValue ?: COROUTINE_SUSPENDED.also { readyContinuation = continuation }

    // The value, or the host's failure, arrives: a parked caller resumes with it, once.
    fun ready(result: Result<Any>) {
        // The parked continuation is taken and cleared in the same locked step, so no two ready
        // calls can both resume it.
        val parked = synchronized(this) {
            readyValue = result.getOrNull()
            readyContinuation.also { readyContinuation = null }
        }
        // Resumed after the lock is released, so the caller's code never runs while holding this
        // instance's monitor.
        parked?.resumeWith(result)
    }
}
