/*
 * Implements a file-backed preferences store on coroutines. Updates are handled one at a time
 * under a lock shared by every store on the same file. Each update rereads the file, transforms it
 * in the caller's context, and writes it back whole. A state cache tracks the newest read or write
 * by a version that each write bumps. Collectors of the data flow hear of writes through the
 * coordinator's notices, which are followed while any collector is active. Init tasks run before
 * the first read or update, and ending the actor makes the state final.
 */
@file:Suppress("UNCHECKED_CAST")

package t

import app.coroutines.CoroutineBlock
import app.datastore.internal.DataStoreLambda
import app.datastore.internal.EmitAdapter
import app.messaging.MessagingHelper
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The preferences store: its data lives in file, cache keeps the newest state read or written,
// and updates run one at a time through the write actor.
class PreferenceStore(private val file: File, initTasks: List<*> = emptyList<Any?>(), @JvmField val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
    /**
     * Starts Uninitialised and only moves forward, following the Cache.update rules.
     */
    @JvmField val cache = Cache()
    @JvmField val data = StoreData(this)
    /**
     * The kind 4 handler gets this store, and OnActorEnd marks the cache final when the actor
     * completes.
     */
    @JvmField val actor = h3.WriteActor(scope, DataStoreLambda(4, null, this), OnActorEnd(this))
    /**
     * Keyed by canonical path, so two stores naming one file by different paths, such as
     * "a/../prefs" and "prefs", share one lock and version.
     */
    val coordinator: Coordinator = coordinators.getOrPut(file.canonicalPath) { Coordinator() }
    /**
     * Holds initTasks; runSuspendedTask is called before the first read or update.
     */
    val initRunner = MessagingHelper(this, initTasks)
    /**
     * Guarded by this store's monitor. ReadState index 0 raises it and DataFlowEnd lowers it.
     */
    var collectors = 0
    /**
     * The job following coordinator notices. It exists while collectors is above zero.
     */
    var notices: Job? = null

    /**
     * The suspending form hands the current continuation to the overload that takes one
     * explicitly.
     */
    @JvmName("updateDataSuspending")
    suspend fun updateData(transform: n5.SuspendFunction): Any? = suspendCoroutineUninterceptedOrReturn { updateData(transform, it) }

    // Block 5 runs in the caller's context, so the transform does too.
    fun updateData(transform: n5.SuspendFunction, continuation: Continuation<Any?>): Any? =
        s5.Coroutines.withContext(EmptyCoroutineContext, CoroutineBlock(this, transform, null), continuation)

    // The file holds the name-to-value map in Java serialization; no file is empty preferences.
    fun read() = x.Preferences(LinkedHashMap<x.Key, Any?>().apply {
        // Names in the file are wrapped back into Key. A missing file gives an empty map, while a
        // corrupt file makes readObject throw.
        if (file.exists()) ObjectInputStream(file.inputStream()).use { (it.readObject() as Map<String, Any?>).forEach { (k, v) -> put(x.Key(k), v) } }
    })

    // Replaces the file whole, so a reader never sees half a write; answers the data's new version.
    fun write(data: x.Preferences): Int {
        // Written beside the target first and then moved over it, so the old file stays in place
        // until the move.
        val next = File(file.path + ".new")
        // Keys are written as their names, matching how read rebuilds them.
        ObjectOutputStream(next.outputStream()).use { out -> out.writeObject(HashMap(data.map.mapKeys { it.key.name })) }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // Each write bumps the shared version, for example from 3 to 4, and answers 4. tryEmit
        // into the one-slot DROP_OLDEST buffer never fails, so many quick writes can collapse into
        // one notice.
        return coordinator.version.incrementAndGet().also { coordinator.notices.tryEmit(Unit) }
    }

    // The newest state: a final state stays, and a data state gives way only to a newer version.
    class Cache {
        /**
         * Uninitialised has version -1, so the first real state always replaces it.
         */
        @JvmField val states = MutableStateFlow<Any?>(Uninitialised)

        fun current() = states.value as State

        /**
         * With Data v3 cached, Data v3 or v2 is ignored, while Data v4 or a ReadError v5 replaces
         * it. A ReadError or Uninitialised gives way to any state, and once Final nothing replaces
         * it. Answers the state kept.
         */
        fun update(state: State) = states.updateAndGet { if (it is Final || it is Data && state.version <= it.version) it else state } as State
    }

    // Shared by the stores over one file: the write lock, the data's version, a notice per write.
    class Coordinator {
        /**
         * Allows one writer at a time across all stores on the file.
         */
        val lock = Mutex()
        /**
         * Counts writes made through this process's stores, so each state carries the count it was
         * read or written at.
         */
        val version = AtomicInteger()
        /**
         * No replay, so a subscriber sees only notices emitted after it subscribes.
         */
        val notices = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)

        /**
         * The block receives null, and its result is cast to T without a check.
         */
        suspend fun <T> withLock(block: suspend (Any?) -> Any?): T = lock.withLock { block(null) as T }
    }

    companion object {
        /**
         * Process-wide, one Coordinator per canonical path; entries are never removed.
         */
        private val coordinators = ConcurrentHashMap<String, Coordinator>()

        /**
         * The version is read before the file. A write landing between the two gives data at least
         * as new as the version says, never older.
         */
        fun readData(store: PreferenceStore, requireLock: Boolean) = store.coordinator.version.get().let { Data(store.read(), it) }

        // Transforms the data read under the lock, writes it when it changed, and completes the ack.
        suspend fun handleUpdate(store: PreferenceStore, message: Update) = message.ack.completeWith(runCatching {
            // Init tasks run first whenever no data is cached, for example while Uninitialised or
            // after a ReadError. A throw there fails the ack through runCatching.
            if (store.cache.current() !is Data) store.initRunner.runSuspendedTask()
            store.coordinator.withLock<Any?> {
                // Reread under the lock, so the transform sees every write from other stores on
                // the file, not a cached state that may be stale.
                val current = readData(store, true)
                // Case 3 applies the transform to what was just read, in the context of the caller
                // who sent the update, while the lock is still held.
                val data = withContext(message.callerContext) { DataStoreLambda(3, message.transform, current)(null) }
                // Compared with !=, so a result equal to the value read skips both the write and
                // the version bump.
                if (data != current.value) store.cache.update(Data(data, store.write(data as x.Preferences)))
                // The ack completes with this data whether or not it was written.
                data
            }
        })

        /**
         * A read failure is cached as a ReadError at the current version instead of being thrown.
         * The cache's rules decide whether it replaces the present state, and the kept state is
         * answered.
         */
        fun refresh(store: PreferenceStore, requireLock: Boolean) =
            store.cache.update(try { readData(store, requireLock) } catch (e: Exception) { ReadError(e, store.coordinator.version.get()) })
    }
}

/**
 * Versions order states: -1 for Uninitialised, counter values for data and errors, and
 * Int.MAX_VALUE for Final.
 */
abstract class State(@JvmField val version: Int)

class Data(@JvmField val value: Any?, version: Int) : State(version)

class ReadError(@JvmField val cause: Throwable, version: Int) : State(version)

object Final : State(Int.MAX_VALUE)

object Uninitialised : State(-1)

/**
 * One queued update. The sender waits on ack for the new data or the failure, and callerContext is
 * where the transform runs.
 */
class Update(@JvmField val transform: n5.SuspendFunction, @JvmField val ack: s5.DeferredResult, @JvmField val lastState: Any?, @JvmField val callerContext: CoroutineContext)

// The store's data: flow() is the flow that runs block 4 for each collector.
class StoreData(private val store: PreferenceStore) : Flow<Any?> {
    /**
     * Answers this same instance, so all callers share one flow object.
     */
    fun flow(): Flow<Any?> = this

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The downstream is wrapped in a Collector so that block 4 can emit with an explicit
        // continuation.
        CoroutineBlock(store, null)(v5.Collector(collector))
    }
}

// 2 reads the current state, initialising the store first; 0, the data flow's start, makes the
// first collector follow the file's update notices (EmitAdapter kind 2).
class ReadState(private val store: PreferenceStore, completion: Continuation<Any?>?, private val index: Int) : n5.SuspendFunction {
    override suspend fun invoke(value: Any?): Any? = if (index == 2) {
        // Once the state is final, the file is never read again.
        if (store.cache.current() is Final) store.cache.current() else try {
            store.initRunner.runSuspendedTask()
            // refresh answers whatever state the cache keeps, which can be newer than the one it
            // read.
            PreferenceStore.refresh(store, false)
        } catch (e: Exception) {
            // Failures of the init tasks are answered as a ReadError at version -1, not thrown and
            // not cached.
            ReadError(e, -1)
        }
    } else synchronized(store) {
        // Post-increment means only the collector taking the count from 0 to 1 launches the notice
        // follower. With two collectors, the second only raises the count to 2. CONFLATED keeps
        // just the newest unhandled notice.
        if (store.collectors++ == 0) store.notices = store.scope.launch { w5.UpstreamChannelFlow(store.coordinator.notices, Channel.CONFLATED).collect(EmitAdapter(2, store)) }
    }
}

// Kind 2: takeWhile's step, the flow goes on until the state is final.
class NotFinal(private val kind: Int, completion: Continuation<Any?>?) : n5.SuspendFunction {
    /**
     * Only Final ends the flow, so a ReadError is passed through to collectors.
     */
    override suspend fun invoke(value: Any?): Any? = value !is Final
}

// The data flow's end: the last collector stops following the update notices.
class DataFlowEnd(private val store: PreferenceStore, completion: Continuation<Any?>?) : n5.SuspendFunction {
    override suspend fun invoke(value: Any?): Any? = synchronized(store) {
        // Pre-decrement means the collector taking the count from 1 to 0 cancels the follower. The
        // next first collector launches a new one.
        if (--store.collectors == 0) store.notices?.cancel()
    }
}

// Under the coordinator's lock: runs each init task with an api over the file's data.
class InitTasks(private val store: PreferenceStore, private val runner: MessagingHelper, completion: Continuation<Any?>?) : n5.SuspendFunction {
    override suspend fun invoke(value: Any?): Any? {
        // The api starts from the file's data as read at this point.
        val api = InitApi(store, PreferenceStore.readData(store, false).value)
        // Tasks run in list order, each seeing the api's data as the task before it left it.
        for (task in runner.third as List<*>) (task as suspend (Any?) -> Any?)(api)
        // The version is read after the tasks, so it counts any writes they made.
        return Data(api.data, store.coordinator.version.get())
    }
}

// The init api: updateData transforms the data and writes it when it changed.
class InitApi(private val store: PreferenceStore, @JvmField var data: Any?) {
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        // For example, data {a=1} transformed to {a=2} is written and bumps the version, while a
        // result equal to data is answered without a write.
        val next = transform(data)
        // data changes only after the write returns, so a failed write leaves it as it was.
        if (next != data) store.write(next as x.Preferences).also { data = next }
        return data
    }
}

// When the store's scope ends: the completion runs, then the actor's queue closes with the cause,
// and updates still queued fail with it, as nothing will handle them.
class OnScopeEnd(private val completion: OnActorEnd?, private val actor: MessagingHelper) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The completion runs first, so the cache is already Final when the queued updates fail.
        completion?.invoke(cause)
        val queue = actor.third as u5.OfferChannel
        // Closing first stops new sends, so the drain below ends once the buffered updates are
        // taken.
        queue.close(cause)
        // Each remaining Update's ack fails with cause, or with ClosedSendChannelException after a
        // normal end. The loop stops at the first tryReceive that finds nothing.
        while (true) (queue.tryReceive().getOrNull() as Update? ?: break).ack.completeWith(Result.failure(cause ?: ClosedSendChannelException(null)))
    }
}

// The actor's completion: the store's state becomes final.
class OnActorEnd(private val store: PreferenceStore) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Final outranks every version, so after this the cached state is Final.
        store.cache.update(Final)
    }
}
