/*
 * Turns an activity's window layout changes into a flow. Block 1 is the producer of a buffered
 * channel flow and registers a consumer with the backend. Unregister removes that same consumer
 * again, which needs the tracker and consumer it was given.
 */
package n0

import android.app.Activity
import app.coroutines.CoroutineBlock
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

// The window-info tracker over its backend; windowLayoutInfo(activity) is the activity's layout
// info as a callback flow whose body is block 1.
class WindowInfoTracker(@JvmField val backend: Any) {
    /**
     * BUFFERED with SUSPEND makes the producer's sends wait when the buffer is full, instead of
     * dropping layout updates.
     */
    fun windowLayoutInfo(activity: Activity): Flow<Any?> = w5.ChannelFlow(CoroutineBlock(this, activity, null, 1), EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
}

// Kind 0: unregisters the consumer that block 1 registered with the tracker's backend.
class Unregister(@JvmField val kind: Int, private val tracker: WindowInfoTracker, private val consumer: q.Consumer) : () -> Unit {
    /**
     * The backend must be a WindowBackend, or this cast throws.
     */
    override fun invoke() = (tracker.backend as o0.WindowBackend).unregisterLayoutChangeCallback(consumer)
}
