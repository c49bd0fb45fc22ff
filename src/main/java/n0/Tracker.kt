package n0

import android.app.Activity
import app.coroutines.CoroutineBlock
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow

// The window-info tracker: j is its backend; a(activity) is the activity's layout info as a
// callback flow whose body is block 1.
class b_2(@JvmField val j: Any) {
    fun a(activity: Activity): Flow<Any?> = w5.b_2(CoroutineBlock(this, activity, null, 1), EmptyCoroutineContext, -2, BufferOverflow.SUSPEND)
}

// Kind 0: unregisters the consumer that block 1 registered with the tracker's backend.
class i_2(@JvmField val kind: Int, private val adapter: b_2, private val consumer: q.a_2) : () -> Unit {
    override fun invoke() = (adapter.j as o0.a_2).b(consumer)
}
