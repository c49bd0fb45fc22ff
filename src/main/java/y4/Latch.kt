/*
 * Only success and notImplemented are overridden here, and either one releases a thread waiting on
 * the latch.
 */
package y4

import java.util.concurrent.CountDownLatch

// A result that counts the latch down when the other side answers.
class LatchResult(private val latch: CountDownLatch) : s4.Result {
    override fun success(value: Any?) = latch.countDown()

    override fun notImplemented() = latch.countDown()
}
