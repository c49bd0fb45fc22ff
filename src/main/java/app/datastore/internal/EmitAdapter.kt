/*
 * Adapts FlowCollector to four behaviours selected by kind: passing values to a consumer,
 * unwrapping State values for a downstream collector, refreshing a store, or capturing one value
 * and aborting. DataStoreLambda case 0 uses kind 0 to drain a flow into a consumer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.datastore.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import t.Data
import t.Final
import t.PreferenceStore
import t.ReadError
import t.State
import t.Uninitialised

/**
 * target is cast per kind, so its type must match the kind it is paired with.
 */
class EmitAdapter(private val kind: Int, private val target: Any?) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> (target as q.Consumer).accept(value)
            1 -> {
                target as FlowCollector<Any?>
                // Only Data values are forwarded downstream; a ReadError rethrows the error it carries
                // instead.
                when (val msg = value as State) {
                    is ReadError -> throw msg.cause
                    is Data -> target.emit(msg.value)
                    is Final, is Uninitialised -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            2 -> {
                target as PreferenceStore
                // A refresh is requested only while the cache is not yet Final; once it is Final,
                // emissions are ignored.
                if (target.cache.current() !is Final) PreferenceStore.refresh(target, true)
            }
            else -> {
                // Keeps the first value and stops the collection
                (target as Ref.ObjectRef<Any?>).element = value
                // The abort is tied to this collector and ends the upstream collect after the
                // first emission, so element holds exactly that value.
                throw AbortFlowException(this)
            }
        }
    }
}
