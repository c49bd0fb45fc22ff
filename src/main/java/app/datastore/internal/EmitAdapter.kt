@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.datastore.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import t.c0_2
import t.c_2
import t.m0
import t.o0_2
import t.v0
import t.w0_2

/**
 * kind picks the branch and fixes what target must be; each cast is unchecked, so a mismatched
 * pair fails with ClassCastException on the first emit.
 */
class EmitAdapter(private val kind: Int, private val target: Any?) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> (target as q.a_2).accept(value)
            1 -> {
                target as FlowCollector<Any?>
                // Only c_2 values are forwarded downstream; an o0_2 rethrows the error it carries
                // instead.
                when (val msg = value as v0) {
                    is o0_2 -> throw msg.b
                    is c_2 -> target.emit(msg.b)
                    is m0, is w0_2 -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            2 -> {
                target as c0_2
                if (target.p.d() !is m0) c0_2.f(target, true)
            }
            else -> {
                // Keeps the first value and stops the collection
                (target as Ref.ObjectRef<Any?>).element = value
                // Throwing with this adapter as owner ends the upstream collect after one value,
                // so later values are never produced.
                throw AbortFlowException(this)
            }
        }
    }
}
