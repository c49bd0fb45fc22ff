/*
 * Runs one of several suspend bodies as a single suspend function, chosen by the integer caseId
 * given at construction. Each body reads the captured values first and second and the call
 * argument value. The bodies collect a flow, run a store edit behind a reentrancy flag, run
 * migrations, map a value, handle an update, drain a message queue, or forward flow collection.
 * Case 0 hands its flow to EmitAdapter kind 0, which passes each element to a consumer.
 */
package app.datastore.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import t.Data
import t.InitApi
import t.PreferenceStore
import t.Update

// caseId selects which of the merged suspend bodies runs
@Suppress("UNCHECKED_CAST")
class DataStoreLambda(private val caseId: Int, private val first: Any?, private val second: Any?) : suspend (Any?) -> Any? {

    /**
     * Each case casts first, second or value to the type its body needs, so a caseId paired with
     * the wrong payload fails with ClassCastException. Any id above 7 falls to the last branch.
     */
    override suspend fun invoke(value: Any?): Any? = when (caseId) {
        0 -> {
            val transform = first as Flow<Any?>
            val emitter = EmitAdapter(0, second as q.Consumer)
            transform.collect(emitter)
        }
        1 -> {
            val wrapper = first as s2.JavaStore
            val lock = wrapper.editing
            // The flag blocks nested edits: starting an edit while the flag is true throws
            // IllegalStateException before the store is touched.
            if (lock.get() == true) {
                error("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
            }
            lock.set(true)
            try {
                wrapper.store.updateData(x.Edit(s2.StoreStep(second as Function1<*, *>, null, 0), null, 1)) as x.Preferences
            } finally {
                // Resetting the flag in finally means an exception from updateData does not leave
                // it set, which would reject every later edit.
                lock.set(false)
            }
        }
        2 -> {
            val coll = value as InitApi
            val items = second as List<Any?>
            t.Migrations.migrate(items, coll)
            Unit
        }
        3 -> {
            val consumer = second as Data
            val arg = consumer.value
            val mapper = first as suspend (Any?) -> Any?
            mapper(arg)
        }
        4 -> {
            val proc = second as PreferenceStore
            PreferenceStore.handleUpdate(proc, value as Update)
            Unit
        }
        5 -> {
            val actor = second as h3.WriteActor
            val pending = (actor.counter as r4.Counter).count
            // Draining requires a positive pending count; a count of zero or less fails the check.
            check(pending.get() > 0)

            // Handles queued messages until none are left
            do {
                (actor.scope as CoroutineScope).coroutineContext.ensureActive()
                val handler = actor.handler
                val queue = actor.queue as Channel<Any?>
                // receive suspends until a message arrives. The loop handles one message per
                // counted item: with a count of 3 it handles three messages and stops when
                // decrementAndGet reaches 0.
                handler(queue.receive())
            } while (pending.decrementAndGet() != 0)
            Unit
        }
        6 -> {
            val scope = value as u5.Producer
            val action = second as w5.ChannelFlow
            action.collectTo(scope)
            Unit
        }
        7 -> {
            val coll = value as FlowCollector<Any?>
            val flow = (second as w5.UpstreamChannelFlow).flow
            flow.collect(coll)
        }
        else -> {
            // Emits the call argument straight into the collector captured in second.
            val target = second as FlowCollector<Any?>
            target.emit(value)
        }
    }
}
