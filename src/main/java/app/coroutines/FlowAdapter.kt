/*
 * Adapts a store flow for collection. Each collect runs the wrapped flow with the collector inside
 * a new EmitAdapter of kind 1.
 */
package app.coroutines

import app.datastore.internal.EmitAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Kind 29: the store's states as their values (EmitAdapter kind 1).
class FlowAdapter(private val kind: Int, private val flow: Flow<Any?>) : Flow<Any?> {
    /**
     * A new adapter is made per collect, so two collectors never share one.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = flow.collect(EmitAdapter(1, collector))
}
