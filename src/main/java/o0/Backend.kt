package o0

import android.app.Activity
import java.util.Collections
import java.util.concurrent.Executor

// Device stand-in for the window backend: this device has no fold features, so an activity's layout
// info is an empty list of them, delivered when a consumer registers.
class a_2 {
    @JvmField val consumers: MutableMap<q.a_2, Activity> = Collections.synchronizedMap(LinkedHashMap())

    fun a(activity: Activity, executor: Executor, consumer: q.a_2) {
        consumers[consumer] = activity
        executor.execute { consumer.accept(emptyList<Any>()) }
    }

    fun b(consumer: q.a_2) {
        consumers.remove(consumer)
    }
}
