package l0

import app.datastore.internal.DataStoreLambda
import kotlin.coroutines.Continuation

// Index 5 is the actor loop over actor x, 6 the producer of channel flow x: both DataStoreLambda cases.
class LambdaCase(private val x: Any?, completion: Continuation<Any?>?, private val index: Int) : n5.SuspendFunction {
    override suspend fun invoke(value: Any?): Any? = DataStoreLambda(index, null, x)(value)
}
