package app.datastore.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import t.c0_2
import t.c_2
import t.j_2
import t.n0_2

// caseId selects which of the merged suspend bodies runs
@Suppress("UNCHECKED_CAST")
class DataStoreLambda(private val caseId: Int, private val first: Any?, private val second: Any?) : suspend (Any?) -> Any? {

    override suspend fun invoke(value: Any?): Any? = when (caseId) {
        0 -> {
            val transform = first as Flow<Any?>
            val emitter = EmitAdapter(0, second as q.a_2)
            transform.collect(emitter)
        }
        1 -> {
            val wrapper = first as s2.d_2
            val lock = wrapper.b
            // A true flag means an edit callback is already running here; failing fast avoids the
            // deadlock a nested call would cause.
            if (lock.get() == true) {
                error("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
            }
            lock.set(true)
            try {
                wrapper.c.a(x.c_2(s2.b_2(second as Function1<*, *>, null, 0), null, 1)) as x.b_2
            } finally {
                // Reset in finally so a throwing callback doesn't block every later edit.
                lock.set(false)
            }
        }
        2 -> {
            val coll = value as j_2
            val items = second as List<Any?>
            android.support.v4.media.session.a_2.a(items, coll)
            Unit
        }
        3 -> {
            val consumer = second as c_2
            val arg = consumer.b
            val mapper = first as suspend (Any?) -> Any?
            mapper(arg)
        }
        4 -> {
            val proc = second as c0_2
            c0_2.d(proc, value as n0_2)
            Unit
        }
        5 -> {
            val actor = second as h3.c0_2
            val pending = (actor.m as r4.n_2).i
            // The loop decrements before testing, so starting at zero would go negative and never
            // stop.
            check(pending.get() > 0)

            // Handles queued messages until none are left
            do {
                (actor.j as CoroutineScope).coroutineContext.ensureActive()
                val handler = actor.k_3
                val queue = actor.l as Channel<Any?>
                handler(queue.receive())
            } while (pending.decrementAndGet() != 0)
            Unit
        }
        6 -> {
            val scope = value as u5.p_2
            val action = second as w5.b_2
            action.a(scope)
            Unit
        }
        7 -> {
            val coll = value as FlowCollector<Any?>
            val flow = (second as w5.c_2).l
            flow.collect(coll)
        }
        else -> {
            val target = second as FlowCollector<Any?>
            target.emit(value)
        }
    }
}
