/*
 * Runs one of seven suspend blocks as a hand-written state machine. create copies the captured
 * values into a new instance for each call, start runs invokeSuspend on that copy, and
 * invokeSuspend picks the block by stateIndex and the resume point by label. Before each
 * suspending call a block sets label and, if needed, saves locals into first and second, then
 * returns COROUTINE_SUSPENDED. On resume, the awaited result comes back as the argument and is
 * checked for failure before the block continues.
 */
package app.coroutines

import android.app.Activity
import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException

// One class serves several suspend blocks: stateIndex picks the block, label is its resume point.
class CoroutineBlock : h5.SuspendBlock, n5.SuspendFunction {
    /**
     * Set just before each suspending call so the next invokeSuspend continues after it. An
     * unexpected label calls error, which throws IllegalStateException, so the return after it is
     * never reached.
     */
    var label: Int = 0
    /**
     * Fixed for the life of the instance; create passes it on so the copy runs the same block.
     */
    val stateIndex: Int
    /**
     * first and second hold captured values or the create argument. Block 4 also reuses them to
     * carry its state and collector across a suspension.
     */
    var first: Any? = null
    var second: Any? = null
    /**
     * third is fixed at construction and never reassigned.
     */
    val third: Any?

    constructor(
        store: t.PreferenceStore,
        action: n5.SuspendFunction,
        continuation: Continuation<Any?>?,
    ) : super(2, continuation) {
        // Block 5 keeps the store in second and the action in third; first receives the scope when
        // create is called.
        stateIndex = 5
        second = store
        third = action
    }

    /**
     * Used by create for blocks 1 and 6, which then store the create argument in first.
     */
    constructor(
        secondValue: Any?,
        thirdValue: Any?,
        continuation: Continuation<Any?>?,
        stateIndex: Int,
    ) : super(2, continuation) {
        this.stateIndex = stateIndex
        second = secondValue
        third = thirdValue
    }

    /**
     * Block 4 keeps the store in third; second receives the collector when create is called.
     */
    constructor(store: t.PreferenceStore, continuation: Continuation<Any?>?) : super(2, continuation) {
        stateIndex = 4
        third = store
    }

    /**
     * Copies all three slots. Blocks 0, 2 and 3 are built this way and take nothing from the
     * create argument.
     */
    constructor(
        firstValue: Any?,
        secondValue: Any?,
        thirdValue: Any?,
        continuation: Continuation<Any?>?,
        stateIndex: Int,
    ) : super(2, continuation) {
        this.stateIndex = stateIndex
        first = firstValue
        second = secondValue
        third = thirdValue
    }

    /**
     * Each invocation runs on a new instance from create, so label starts at 0 and no state is
     * shared between calls.
     */
    @Suppress("UNCHECKED_CAST")
    override fun start(value: Any?, completion: Any?): Any? =
        (create(value, completion as Continuation<Any?>) as CoroutineBlock).invokeSuspend(Unit)

    /**
     * Blocks 1, 5 and 6 keep the create argument in first, and block 4 keeps it in second. Any
     * stateIndex other than 0 to 5 becomes block 6.
     */
    override fun create(value: Any?, continuation: Continuation<Any?>): Continuation<Any?> = when (stateIndex) {
        0 -> CoroutineBlock(first, second, third, continuation, 0)
        1 -> CoroutineBlock(second, third, continuation, 1).also { it.first = value }
        2 -> CoroutineBlock(first, second, third, continuation, 2)
        3 -> CoroutineBlock(first, second, third, continuation, 3)
        4 -> CoroutineBlock(third as t.PreferenceStore, continuation).also { it.second = value }
        5 -> CoroutineBlock(second as t.PreferenceStore, third as n5.SuspendFunction, continuation).also { it.first = value }
        else -> CoroutineBlock(second, third, continuation, 6).also { it.first = value }
    }

    override fun invokeSuspend(result: Any?): Any? = when (stateIndex) {
        // Sends the message in second through the MessageApi in first and replies on third. A
        // failure from the send or from the resumed result is caught and reported in the reply
        // instead of being thrown.
        0 -> {
            var value = result
            var failure: Throwable? = null
            when (label) {
                0 -> {
                    kotlin.Failure.throwOnFailure(value)
                    try {
                        val api = first as MessageApi
                        val message = second as ApiMessage
                        label = 1
                        value = api.send(message, this)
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
            // Success is wrapped as a one-element list, so a null result gives [null].
            var list: List<*>? = null
            if (failure == null) {
                try {
                    list = listOf(value)
                } catch (t: Throwable) {
                    failure = t
                }
            }
            if (failure != null) {
                // A ChannelError keeps its own code, message and details. Any other throwable
                // becomes [simple class name, toString, cause and stack trace]; for example, an
                // IllegalStateException gives ["IllegalStateException",
                // "java.lang.IllegalStateException: …", "Cause: null, Stacktrace: …"].
                list = if (failure is ChannelError) {
                    listOf(failure.code, failure.errorMessage, failure.details)
                } else {
                    listOf(failure.javaClass.simpleName, "$failure", "Cause: ${failure.cause}, Stacktrace: ${Log.getStackTraceString(failure)}")
                }
            }
            (third as r4.Step).reply(list)
            Unit
        }

        // Registers the consumer for layout changes of the Activity in third. It then suspends in
        // awaitClose with the producer scope and an n0.Unregister built from the same adapter and
        // consumer.
        1 -> {
            val adapter = second as n0.WindowInfoTracker
            when (label) {
                0 -> {
                    kotlin.Failure.throwOnFailure(result)
                    val scope = first as u5.Producer
                    val consumer = h4.ChannelSender(1, scope)
                    (adapter.backend as o0.WindowBackend).registerLayoutChangeCallback(third as Activity, e0.DirectExecutor(), consumer)
                    val unregister = n0.Unregister(0, adapter, consumer)
                    label = 1
                    // The callback is registered before this suspension, so it is in place for the
                    // whole wait.
                    if (u5.Channels.awaitClose(scope, unregister, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }

                1 -> kotlin.Failure.throwOnFailure(result)

                else -> {
                    error("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }
            Unit
        }

        // Reads the first value of the store's data flow and looks up the key in second. A null
        // preferences object or a missing key falls through to return the default in third.
        2 -> {
            var value = result
            when (label) {
                0 -> {
                    kotlin.Failure.throwOnFailure(value)
                    val data = (first as s2.JavaStore).store.data.flow()
                    label = 1
                    value = v5.Flows.firstOrNull(data, this)
                    if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }

                1 -> kotlin.Failure.throwOnFailure(value)

                else -> {
                    error("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }
            val preferences = value as x.Preferences?
            if (preferences != null) {
                val key = second as x.Key
                var stored: Any? = preferences.map.get(key)
                // A ByteArray is returned as a copy, so writing to the result leaves the stored
                // array unchanged.
                if (stored is ByteArray) {
                    stored = stored.copyOf()
                }
                if (stored != null) return stored
            }
            third
        }

        // Builds an s2.SetLong from the key in second and the Long? in third and passes it,
        // wrapped in x.Edit, to updateData. Whatever updateData returns is the block's result.
        3 -> {
            var value = result
            when (label) {
                0 -> {
                    kotlin.Failure.throwOnFailure(value)
                    val dataStore = (first as s2.JavaStore).store
                    val update = s2.SetLong(second as x.Key, third as Long?, null)
                    label = 1
                    value = dataStore.updateData(x.Edit(update, null, 1), this)
                }

                1 -> kotlin.Failure.throwOnFailure(value)

                else -> {
                    error("call to 'resume' before 'invoke' with coroutine")
                    value = null
                }
            }
            value
        }

        // Reads the store state once, emits its data, then collects later states into the same
        // collector. Label 1 resumes after the read, label 2 after the first emit, and label 3
        // after the update flow.
        4 -> {
            val store = third as t.PreferenceStore
            var value = result
            val state: t.State
            val collector: v5.Collector
            // Resuming after the first emit restores the state and collector from first and
            // second, because locals do not survive a return of COROUTINE_SUSPENDED.
            if (label == 2) {
                state = first as t.Data
                collector = second as v5.Collector
                kotlin.Failure.throwOnFailure(value)
            } else {
                when (label) {
                    0 -> {
                        kotlin.Failure.throwOnFailure(value)
                        collector = second as v5.Collector
                        label = 1
                        // The state is read on the store scope's context and arrives at label 1 as
                        // the resumed value.
                        value = s5.Coroutines.withContext(store.scope.coroutineContext, t.ReadState(store, null, 2), this)
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        collector = second as v5.Collector
                        kotlin.Failure.throwOnFailure(value)
                    }

                    3 -> {
                        kotlin.Failure.throwOnFailure(value)
                        return Unit
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // A data state is emitted before subscribing to updates, a ReadError state rethrows
                // its stored cause, and a Final state ends with nothing emitted. Any other state
                // goes straight to the update subscription.
                state = value as t.State
                if (state is t.Data) {
                    val data = state.value
                    // Saved before suspending, so that label 2 can rebuild both values.
                    second = collector
                    first = state
                    label = 2
                    if (collector.emitOrSuspend(data, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else {
                    if (state is t.Uninitialised) {
                        error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        return null
                    }
                    if (state is t.ReadError) {
                        throw state.cause
                    }
                    if (state is t.Final) {
                        return Unit
                    }
                }
            }
            // The update chain starts from the cache's states. It passes the state read above to
            // s2.StoreStep and ends with t.DataFlowEnd inside v5.CompletionFlow.
            val updates = store.cache.states
            val readStep = t.ReadState(store, null, 0)
            val mapped = r4.Step(readStep, updates, 9, false)
            val filterStep = t.NotFinal(2, null)
            val filtered = r4.Step(mapped, filterStep, 11, false)
            val compareStep = s2.StoreStep(state, null, 1)
            val combined = r4.Step(filtered, compareStep, 10, false)
            val adapted = FlowAdapter(29, combined)
            val completionStep = t.DataFlowEnd(store, null)
            val flow = v5.CompletionFlow(adapted, completionStep)
            // The slots are cleared before the last suspension; label 3 only checks the result and
            // returns Unit.
            second = null
            first = null
            label = 3
            if (collector is v5.ThrowingCollector) {
                throw collector.cause
            }
            if (flow.collectOrSuspend(collector, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            Unit
        }

        // Queues a t.Update on the store actor, carrying the action in third, a new
        // DeferredResult, the cache's current value and the caller's context. The block's result
        // is whatever ack.await returns.
        5 -> {
            val store = second as t.PreferenceStore
            var value = result
            when (label) {
                0 -> {
                    kotlin.Failure.throwOnFailure(value)
                    val scope = first as CoroutineScope
                    val ack = s5.DeferredResult(true)
                    ack.initParentJob(null)
                    val current = store.cache.current()
                    val message = t.Update(third as n5.SuspendFunction, ack, current, scope.coroutineContext)
                    val actor = store.actor
                    // A closed queue rethrows its cause, or a ClosedSendChannelException when it
                    // closed without one.
                    val offered = (actor.queue as u5.OfferChannel).offerResult(message)
                    if (offered is u5.Closed) {
                        val cause = offered.cause
                        throw cause ?: ClosedSendChannelException("Channel was closed normally")
                    }
                    if (offered !is u5.Failed) {
                        // Only the offer that finds the counter at 0 launches the l0.LambdaCase
                        // block on the actor scope. An offer that finds it above 0 only increments
                        // the counter and leaves its message queued.
                        if ((actor.counter as r4.Counter).count.getAndIncrement() == 0) {
                            s5.Coroutines.launch(actor.scope as CoroutineScope, l0.LambdaCase(actor, null, 5))
                        }
                        // Set before await so a suspended await resumes at label 1, which returns
                        // the awaited value.
                        label = 1
                        return ack.await(this)
                    }
                    error("Check failed.")
                }

                1 -> {
                    kotlin.Failure.throwOnFailure(value)
                    return value
                }

                else -> error("call to 'resume' before 'invoke' with coroutine")
            }
            null
        }

        else -> {
            // Block 6 builds a producer on a new channel that runs the channel flow's own block.
            // It then suspends in emitAll, which passes the producer's output into the collector
            // in second.
            when (label) {
                0 -> {
                    kotlin.Failure.throwOnFailure(result)
                    val scope = first as CoroutineScope
                    val collector = second as v5.Collector
                    val channelFlow = third as w5.ChannelFlow
                    val context = channelFlow.context
                    val capacity = channelFlow.capacity
                    // Only a capacity of -3 is replaced with Channel.BUFFERED; for example, a
                    // capacity of 10 stays 10.
                    val producerCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                    val overflow = channelFlow.onBufferOverflow
                    val producerBlock = l0.LambdaCase(channelFlow, null, 6)
                    val channel = u5.Channels.create(producerCapacity, overflow, 4)
                    // Joins the scope's context with the flow's own context, so both apply to the
                    // producer.
                    val combinedContext = s5.Coroutines.newCoroutineContext(scope.coroutineContext, context, true)
                    val dispatcher = Dispatchers.Default
                    // The dispatcher is added only when the combined context is not already that
                    // dispatcher and has no ContinuationInterceptor element.
                    val producerContext = if (combinedContext !== dispatcher && combinedContext[ContinuationInterceptor] == null) {
                        combinedContext + dispatcher
                    } else {
                        combinedContext
                    }
                    val producer = u5.Producer(producerContext, channel)
                    // With ATOMIC start, the producer block begins running even if it is cancelled
                    // before dispatch.
                    producer.start(CoroutineStart.ATOMIC, producer, producerBlock)
                    label = 1
                    if (v5.Flows.emitAll(collector, producer, true, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }

                1 -> kotlin.Failure.throwOnFailure(result)

                else -> {
                    error("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }
            Unit
        }
    }
}
