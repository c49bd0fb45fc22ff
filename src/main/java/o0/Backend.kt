/*
 * Keeps the consumers registered for activities' window layout. Each registration is answered at
 * once through the given executor with an empty feature list, and unregistering drops the
 * consumer.
 */
package o0

import android.app.Activity
import java.util.Collections
import java.util.concurrent.Executor

// Device stand-in for the window backend: this device has no fold features, so an activity's layout
// info is an empty list of them, delivered when a consumer registers.
class WindowBackend {
    /**
     * Synchronized and in insertion order. Registering the same consumer again replaces its
     * activity rather than adding an entry.
     */
    @JvmField val consumers: MutableMap<q.Consumer, Activity> = Collections.synchronizedMap(LinkedHashMap())

    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, consumer: q.Consumer) {
        consumers[consumer] = activity
        // Delivered through executor, so with a direct executor the consumer has its list before
        // register returns.
        executor.execute { consumer.accept(emptyList<Any>()) }
    }

    fun unregisterLayoutChangeCallback(consumer: q.Consumer) {
        consumers.remove(consumer)
    }
}
