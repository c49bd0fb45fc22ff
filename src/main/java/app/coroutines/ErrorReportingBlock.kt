/*
 * Turns one of two host calls into a reply list given to callDispatcher. Block 0 waits for the
 * HostApiImpl to become ready, and block 1 calls fetch and sends its result. create makes a fresh
 * instance for the same block, and start runs it with Unit. A failure inside the call is caught
 * and reported as a three-element list rather than thrown.
 */
package app.coroutines

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// Runs a host API call and hands its result, or its error as a list, to the reply.
class ErrorReportingBlock(val parent: HostApi, val callDispatcher: r4.Step, completion: Continuation<Any?>?, val stateIndex: Int) : h5.SuspendBlock(2, completion), n5.SuspendFunction {
    /**
     * Resume point: 0 on entry, 1 after the wait or after fetch.
     */
    var label: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun start(value: Any?, completion: Any?): Any? {
        return (create(value, completion as Continuation<Any?>) as ErrorReportingBlock).invokeSuspend(Unit)
    }

    /**
     * The create argument is not used, and any stateIndex other than 0 becomes block 1.
     */
    override fun create(value: Any?, continuation: Continuation<Any?>): Continuation<Any?> {
        return when (stateIndex) {
            0 -> ErrorReportingBlock(parent, callDispatcher, continuation, 0)
            else -> ErrorReportingBlock(parent, callDispatcher, continuation, 1)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (stateIndex) {
            0 -> {
                var failure: Throwable? = null
                when (label) {
                    0 -> {
                        kotlin.Failure.throwOnFailure(result)
                        try {
                            // Set before the readiness check, so a later resume by the handler
                            // enters label 1 and checks the resumed result for failure.
                            label = 1
                            val handler = parent as HostApiImpl
                            // Suspends until the handler is ready; it resumes this block later.
                            if (handler.readyValue == null) {
                                handler.readyContinuation = this
                                return COROUTINE_SUSPENDED
                            }
                        } catch (t: Throwable) {
                            failure = t
                        }
                    }

                    1 -> try {
                        kotlin.Failure.throwOnFailure(result)
                    } catch (t: Throwable) {
                        failure = t
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                var list: List<*>? = null
                if (failure == null) {
                    try {
                        // Success replies with [null]; neither readyValue nor the resumed value is
                        // sent.
                        list = listOf(null)
                    } catch (t: Throwable) {
                        failure = t
                    }
                }
                if (failure != null) {
                    // A ChannelError keeps its code, message and details; any other throwable
                    // becomes its simple class name, its toString and a text with its cause and
                    // stack trace.
                    list = if (failure is ChannelError) {
                        listOf(failure.code, failure.errorMessage, failure.details)
                    } else {
                        listOf(
                            failure.javaClass.simpleName,
                            "$failure",
                            "Cause: ${failure.cause}, " + "Stacktrace: ${
                                Log.getStackTraceString(failure)
                            }"
                        )
                    }
                }
                callDispatcher.reply(list)
                return Unit
            }

            else -> {
                var value = result
                var failure: Throwable? = null
                when (label) {
                    0 -> {
                        kotlin.Failure.throwOnFailure(value)
                        try {
                            label = 1
                            // A fetch that suspends resumes this block at label 1 with its result
                            // as value.
                            value = (parent as HostApiImpl).fetch(this)
                            if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (t: Throwable) {
                            failure = t
                        }
                    }

                    1 -> try {
                        kotlin.Failure.throwOnFailure(value)
                    } catch (t: Throwable) {
                        failure = t
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                var list: List<*>? = null
                if (failure == null) {
                    try {
                        // The fetched value is wrapped in a one-element list, so a null result
                        // gives [null].
                        list = listOf(value)
                    } catch (t: Throwable) {
                        failure = t
                    }
                }
                if (failure != null) {
                    list = if (failure is ChannelError) {
                        listOf(failure.code, failure.errorMessage, failure.details)
                    } else {
                        listOf(
                            failure.javaClass.simpleName,
                            "$failure",
                            "Cause: ${failure.cause}, " + "Stacktrace: ${
                                Log.getStackTraceString(failure)
                            }"
                        )
                    }
                }
                callDispatcher.reply(list)
                return Unit
            }
        }
    }
}
