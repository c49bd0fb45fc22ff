/*
 * Checks the host-API jobs through one reply step that appends each reply list. CoroutineBlock
 * index 0 sends, ErrorReportingBlock index 0 waits for ready, and index 1 fetches the ready value
 * or its error.
 */
package app.coroutines

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostApiTest {
    private val replies = mutableListOf<List<*>?>()
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty replies
     * list.
     */
    private val reply = r4.Step({ list: List<*>? -> replies += list }, null, 0, false)

    @Test
    fun sendRepliesOnceWhetherItAnswersAtOnceOrLater() = runBlocking {
        CoroutineBlock(HostApiImpl { "at once ${it.body}" }, ApiMessage("a"), reply, null, 0)(null)
        // Each block is awaited, so the immediate reply and the delayed reply arrive in call
        // order, once each.
        CoroutineBlock(HostApiImpl { delay(20); "later ${it.body}" }, ApiMessage("b"), reply, null, 0)(null)
        assertEquals(listOf(listOf("at once a"), listOf("later b")), replies)
    }

    @Test
    fun errorsReplyAsCodeMessageDetailsOrAsClassTextAndCause() = runBlocking {
        // A ChannelError replies as [code, message, details].
        CoroutineBlock(HostApiImpl { throw ChannelError("E1", "bad", 42) }, ApiMessage(null), reply, null, 0)(null)
        // Any other exception replies as its simple class name, its toString, and a text holding
        // its cause and stack trace.
        CoroutineBlock(HostApiImpl { delay(5); error("boom") }, ApiMessage(null), reply, null, 0)(null)
        assertEquals(listOf("E1", "bad", 42), replies[0])
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: boom"), replies[1]!!.take(2))
        assertTrue((replies[1]!![2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: boom"))
    }

    @Test
    fun waitUntilReadyRepliesOnceTheValueArrives() = runBlocking {
        val api = HostApiImpl { it }
        val job = launch { ErrorReportingBlock(api, reply, null, 0)(null) }
        // Lets the launched wait start and suspend, so the empty check proves that it is really
        // waiting.
        yield()
        assertTrue(replies.isEmpty())
        api.ready(Result.success("v"))
        // A second ready adds no reply, and a wait started after ready answers at once with
        // [null].
        api.ready(Result.success("again"))
        withTimeout(5000) { job.join() }
        ErrorReportingBlock(api, reply, null, 0)(null)
        assertEquals(listOf(listOf(null), listOf(null)), replies)
    }

    @Test
    fun fetchRepliesWithTheValueOrTheError() = runBlocking {
        val api = HostApiImpl { it }
        val job = launch { ErrorReportingBlock(api, reply, null, 1)(null) }
        yield()
        api.ready(Result.success("resumed"))
        withTimeout(5000) { job.join() }
        // Once ready, a fetch replies at once with the first value.
        ErrorReportingBlock(api, reply, null, 1)(null)
        val failing = HostApiImpl { it }
        launch { ErrorReportingBlock(failing, reply, null, 1)(null) }.also { yield() }
        // A failure result replies in ChannelError form: [E2, down, null].
        failing.ready(Result.failure(ChannelError("E2", "down", null)))
        assertEquals(listOf(listOf("resumed"), listOf("resumed"), listOf("E2", "down", null)), replies)
    }
}
