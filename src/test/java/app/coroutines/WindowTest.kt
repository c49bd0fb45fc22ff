/*
 * Checks that collecting an activity's layout info registers that activity in the backend's
 * consumers only while the collection runs. This holds whether the collection ends through take or
 * through cancellation.
 */
package app.coroutines

import android.app.Activity
import app.datastore.internal.DataStoreLambda
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowTest {
    private val backend = o0.WindowBackend()
    private val tracker = n0.WindowInfoTracker(backend)
    private val activities = List(2) { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun eachActivitysLayoutInfoReachesTheCollectorWhileRegistered() = runBlocking {
        for (activity in activities) {
            withTimeout(5000) {
                tracker.windowLayoutInfo(activity).take(1).collect {
                    assertEquals(emptyList<Any>(), it)
                    // While collecting, the backend holds exactly this activity, so the previous
                    // activity was already removed.
                    assertEquals(listOf(activity), backend.consumers.values.toList())
                }
            }
        }
        assertTrue(backend.consumers.isEmpty())
    }

    @Test
    fun aJavaConsumerGetsTheValuesUntilTheCollectionEnds() = runBlocking {
        val received = mutableListOf<Any?>()
        // DataStoreLambda index 0 forwards each flow value to the Java consumer until the job is
        // cancelled.
        val job = launch { DataStoreLambda(0, tracker.windowLayoutInfo(activities[0]), q.Consumer { received += it })(null) }
        // Yielding lets the launched job run on this single thread, and the timeout bounds the
        // wait.
        withTimeout(5000) { while (received.isEmpty()) yield() }
        assertEquals(1, backend.consumers.size)
        // Cancelling ends the collection, which must unregister the activity.
        job.cancel()
        job.join()
        assertEquals(listOf(emptyList<Any>()), received)
        assertTrue(backend.consumers.isEmpty())
    }
}
