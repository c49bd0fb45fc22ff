/*
 * Routes a suspend lambda to the DataStoreLambda case chosen by index, passing its captured object
 * along.
 */
package l0

import app.datastore.internal.DataStoreLambda
import kotlin.coroutines.Continuation

// Index 5 is the actor loop over the captured actor, 6 the producer of the captured channel flow:
// both DataStoreLambda cases.
class LambdaCase(private val captured: Any?, completion: Continuation<Any?>?, private val index: Int) : n5.SuspendFunction {
    /**
     * A new DataStoreLambda is built on each call, so no state carries over between invocations.
     */
    override suspend fun invoke(value: Any?): Any? = DataStoreLambda(index, null, captured)(value)
}
