/*
 * Exercises the file-backed preference store through the JavaStore wrapper. Read is CoroutineBlock
 * index 2, write is index 3, and edit is DataStoreLambda index 1. The tests also cover the store's
 * data flow, notices between stores, shutdown and migrations.
 */
package app.datastore

import app.coroutines.CoroutineBlock
import app.datastore.internal.DataStoreLambda
import java.io.File
import java.io.StreamCorruptedException
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @get:Rule val folder = TemporaryFolder()
    private val key = x.Key("count")
    /**
     * Lazy because the temporary folder's root exists only after the rule has run, which is after
     * construction.
     */
    private val file by lazy { File(folder.root, "prefs") }
    private val store by lazy { t.PreferenceStore(file) }
    private val wrapper by lazy { s2.JavaStore(store) }

    /**
     * The default -1L comes back whenever the key is absent.
     */
    private suspend fun read(default: Any? = -1L) = CoroutineBlock(wrapper, key, default, null, 2)(null)

    /**
     * Write returns the new preferences, and a null value removes the key.
     */
    private suspend fun write(value: Long?) = CoroutineBlock(wrapper, key, value, null, 3)(null) as x.Preferences

    private suspend fun edit(callback: (x.Preferences) -> Unit) = DataStoreLambda(1, wrapper, callback)(null) as x.Preferences

    @Test
    fun readGivesTheDefaultTheValueOrACopyOfAnArray() = runBlocking {
        assertEquals(-1L, read())
        write(5)
        assertEquals(5L, read())
        val bytes = byteArrayOf(1, 2)
        edit { it.map[key] = bytes }
        (read() as ByteArray)[0] = 9
        // The read above got a copy of the array, so setting its first byte to 9 left the stored
        // [1, 2] unchanged.
        assertArrayEquals(bytes, read() as ByteArray)
    }

    @Test
    fun writeSetsTheLongAndNullRemovesIt() = runBlocking {
        assertEquals(mapOf(key to 7L), write(7).map)
        assertEquals(emptyMap<x.Key, Any?>(), write(null).map)
        assertEquals(-1L, read())
    }

    @Test
    fun updatesApplyInOrderAndLastAcrossStores() = runBlocking {
        // Java callers edit from their own threads, each blocking until its edit is done.
        (1..20).map { thread { runBlocking { edit { it.map[key] = (it.map[key] as Long? ?: 0L) + 1 } } } }.forEach { it.join() }
        // Edits run one at a time on the latest data, so all twenty increments count.
        assertEquals(20L, read())
        // A fresh store on the same file sees 20, so the edits reached the file.
        assertEquals(mapOf(key to 20L), (t.PreferenceStore(file).data.flow().first() as x.Preferences).map)
    }

    @Test
    fun editReturnsTheNewDataAndRefusesANestedEdit() = runBlocking {
        var nested: Throwable? = null
        // The nested edit inside the callback fails with an exception, which is caught here, and
        // the outer edit still completes.
        val data = edit { prefs ->
            nested = runCatching { runBlocking { edit { } } }.exceptionOrNull()
            prefs.map[key] = 3L
        }
        assertEquals(mapOf(key to 3L), data.map)
        assertTrue(nested!!.message!!.startsWith("Don't call JavaDataStorage.edit() from within an existing edit() callback."))
        // A throwing callback fails only its own edit, and the next edit still stores 4.
        runCatching { edit { error("callback failed") } }
        assertEquals(4L, edit { it.map[key] = 4L }.map[key])
    }

    @Test
    fun dataGivesTheCurrentValueThenEachNewerOne() = runBlocking {
        write(0)
        val seen = mutableListOf<Any?>()
        withTimeout(5000) {
            // Each emission writes the next number, so take(3) sees the current 0 and then 1 and
            // 2.
            store.data.flow().take(3).collect {
                seen += (it as x.Preferences).map[key]
                if (seen.size < 3) write(seen.size.toLong())
            }
        }
        assertEquals(listOf(0L, 1L, 2L), seen)
    }

    @Test
    fun anotherStoresWriteReachesThisStoresCollector() = runBlocking {
        write(1)
        val other = s2.JavaStore(t.PreferenceStore(file))
        val values = async { store.data.flow().take(2).toList() }
        // Waits until this store listens for notices, so the other store's write is not announced
        // before anyone is listening.
        withTimeout(5000) { while (store.coordinator.notices.subscriptionCount.value == 0) delay(10) }
        CoroutineBlock(other, key, 2L, null, 3)(null)
        assertEquals(listOf(1L, 2L), withTimeout(5000) { values.await() }.map { (it as x.Preferences).map[key] })
    }

    @Test
    fun aFileThatCannotBeReadFailsTheCollector() = runBlocking {
        // Text that is not a stored preferences file makes the first collection fail with
        // StreamCorruptedException.
        file.writeText("not preferences")
        assertTrue(runCatching { store.data.flow().first() }.exceptionOrNull() is StreamCorruptedException)
    }

    @Test
    fun afterTheScopeEndsUpdatesFailWithItsCause() = runBlocking {
        write(1)
        val collected = async { store.data.flow().toList() }
        // Waits until the collector is counted, so the cancel below ends a collection that is
        // running.
        withTimeout(5000) { while (store.collectors == 0) delay(10) }
        store.scope.cancel()
        store.scope.coroutineContext.job.join()
        // With the scope gone, a write fails with the cancellation message, the cache holds Final,
        // and the collector ends after its single value.
        assertEquals("Job was cancelled", runCatching { withTimeout(5000) { write(2) } }.exceptionOrNull()?.message)
        assertTrue(store.cache.current() is t.Final)
        assertEquals(1, withTimeout(5000) { collected.await() }.size)
    }

    @Test
    fun initRunsItsMigrationsOnceAndFillsTheCache() = runBlocking {
        var runs = 0
        val migration: suspend (Any?) -> Any? = { runs++; x.Preferences(LinkedHashMap((it as x.Preferences).map).apply { put(key, 9L) }) }
        val migrated = t.PreferenceStore(file, listOf(DataStoreLambda(2, null, listOf(migration))))
        // Running init twice runs the migration only once; it puts 9 under the key and fills the
        // cache with Data.
        migrated.initRunner.runSuspendedTask()
        migrated.initRunner.runSuspendedTask()
        assertEquals(1, runs)
        assertEquals(mapOf(key to 9L), ((migrated.cache.current() as t.Data).value as x.Preferences).map)
        assertFalse(runCatching { s2.JavaStore(migrated).let { CoroutineBlock(it, key, 0L, null, 2)(null) } }.isFailure)
    }
}
