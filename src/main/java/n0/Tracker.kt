package n0

import android.app.Activity
import app.coroutines.CoroutineBlock
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow

// The window-info tracker: j is its backend; a(activity) is the activity's layout info as a
// callback flow whose body is block 1.
class WindowInfoTracker(@JvmField val j: Any) {
    fun a(activity: Activity): Flow<Any?> = w5.ChannelFlow(CoroutineBlock(this, activity, null, 1), EmptyCoroutineContext, -2, BufferOverflow.SUSPEND)
}

// Kind 0: unregisters the consumer that block 1 registered with the tracker's backend.
class Unregister(@JvmField val kind: Int, private val adapter: WindowInfoTracker, private val consumer: q.Consumer) : () -> Unit {
    override fun invoke() = (adapter.j as o0.WindowBackend).b(consumer)
}
