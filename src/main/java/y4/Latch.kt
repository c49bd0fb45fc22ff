package y4

import java.util.concurrent.CountDownLatch

// A result that counts the latch down when the other side answers.
class b_2(private val latch: CountDownLatch) : s4.o_2 {
    override fun c(value: Any?) = latch.countDown()

    override fun a() = latch.countDown()
}
