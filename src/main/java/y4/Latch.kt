package y4

import java.util.concurrent.CountDownLatch

// A result that counts the latch down when the other side answers.
class LatchResult(private val latch: CountDownLatch) : s4.Result {
    override fun c(value: Any?) = latch.countDown()

    override fun a() = latch.countDown()
}
