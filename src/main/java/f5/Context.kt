package f5

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

object d_2 {
    val i = ContinuationInterceptor
}

// A coroutine context under the program's short names: g is get, m is plus.
class i_2(context: CoroutineContext) : CoroutineContext by context {
    fun <E : CoroutineContext.Element> g(key: CoroutineContext.Key<E>): E? = get(key)

    fun m(context: CoroutineContext) = i_2(plus(context))
}
