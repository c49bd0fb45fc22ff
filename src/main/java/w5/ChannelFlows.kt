/*
 * Provides channel-backed flows. Collecting runs block 6 in a coroutineScope, so collect returns
 * only after every coroutine launched there has finished. collectTo decides what goes into the
 * producer's channel.
 */
package w5

import app.coroutines.CoroutineBlock
import app.datastore.internal.DataStoreLambda
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// A channel flow: collectTo(scope) produces its values into the producer's channel, and block 6 collects it.
open class ChannelFlow(private val block: n5.SuspendFunction?, @JvmField val context: CoroutineContext, @JvmField val capacity: Int, @JvmField val onBufferOverflow: BufferOverflow) : Flow<Any?> {
    /**
     * block may be null only where collectTo is overridden, as in UpstreamChannelFlow; otherwise
     * this throws NullPointerException.
     */
    open suspend fun collectTo(scope: u5.Producer): Any? = block!!(scope)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The scope is block 6's value, so what it launches is a child of the collecting coroutine
        // and is cancelled with it.
        coroutineScope { CoroutineBlock(v5.Collector(collector), this@ChannelFlow, null, 6)(this) }
    }
}

// A channel flow over the upstream flow: case 7 sends each of its values into the producer.
class UpstreamChannelFlow(@JvmField val flow: Flow<Any?>, capacity: Int) : ChannelFlow(null, EmptyCoroutineContext, capacity, BufferOverflow.SUSPEND) {
    /**
     * Each upstream value goes through the suspending send, so a full producer channel makes the
     * upstream wait. With CONFLATED capacity, send never waits and newer values replace older
     * ones.
     */
    override suspend fun collectTo(scope: u5.Producer): Any? = DataStoreLambda(7, null, this)(FlowCollector<Any?> { scope.send(it) })
}
