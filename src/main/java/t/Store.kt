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

// The preferences store: its data lives in file, p caches the newest state read or written, and
// updates run one at a time through the write actor t_3.
class c0_2(private val file: File, initTasks: List<*> = emptyList<Any?>(), @JvmField val k_3: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
    @JvmField val p = Cache()
    @JvmField val i = g_2(this)
    @JvmField val t_3 = h3.c0_2(k_3, DataStoreLambda(4, null, this), z_2(this))
    val coordinator: Coordinator = coordinators.getOrPut(file.canonicalPath) { Coordinator() }
    val initRunner = MessagingHelper(this, initTasks)
    var collectors = 0
    var notices: Job? = null

    fun h() = coordinator

    @JvmName("update")
    suspend fun a(transform: n5.p_2): Any? = suspendCoroutineUninterceptedOrReturn { a(transform, it) }

    // Block 5 runs in the caller's context, so the transform does too.
    fun a(transform: n5.p_2, continuation: Continuation<Any?>): Any? =
        s5.u.o(EmptyCoroutineContext, CoroutineBlock(this, transform, null), continuation)

    // The file holds the name-to-value map in Java serialization; no file is empty preferences.
    fun read() = x.b_2(LinkedHashMap<x.d_2, Any?>().apply {
        if (file.exists()) ObjectInputStream(file.inputStream()).use { (it.readObject() as Map<String, Any?>).forEach { (k, v) -> put(x.d_2(k), v) } }
    })

    // Replaces the file whole, so a reader never sees half a write; answers the data's new version.
    fun write(data: x.b_2): Int {
        val next = File(file.path + ".new")
        ObjectOutputStream(next.outputStream()).use { out -> out.writeObject(HashMap(data.a.mapKeys { it.key.name })) }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return coordinator.version.incrementAndGet().also { coordinator.notices.tryEmit(Unit) }
    }

    // The newest state: a final state stays, and a data state gives way only to a newer version.
    class Cache {
        @JvmField val i = MutableStateFlow<Any?>(w0_2)

        fun d() = i.value as v0

        fun f(state: v0) = i.updateAndGet { if (it is m0 || it is c_2 && state.version <= it.version) it else state } as v0
    }

    // Shared by the stores over one file: the write lock, the data's version, a notice per write.
    class Coordinator {
        val lock = Mutex()
        val version = AtomicInteger()
        val notices = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)

        suspend fun <T> b(block: suspend (Any?) -> Any?): T = lock.withLock { block(null) as T }
    }

    companion object {
        private val coordinators = ConcurrentHashMap<String, Coordinator>()

        fun g(store: c0_2, requireLock: Boolean) = store.coordinator.version.get().let { c_2(store.read(), it) }

        // Transforms the data read under the lock, writes it when it changed, and completes the ack.
        suspend fun d(store: c0_2, message: n0_2) = message.ack.completeWith(runCatching {
            if (store.p.d() !is c_2) store.initRunner.runSuspendedTask()
            store.h().b<Any?> {
                val current = g(store, true)
                val data = withContext(message.callerContext) { DataStoreLambda(3, message.transform, current)(null) }
                if (data != current.b) store.p.f(c_2(data, store.write(data as x.b_2)))
                data
            }
        })

        fun f(store: c0_2, requireLock: Boolean) =
            store.p.f(try { g(store, requireLock) } catch (e: Exception) { o0_2(e, store.coordinator.version.get()) })
    }
}

abstract class v0(@JvmField val version: Int)

class c_2(@JvmField val b: Any?, version: Int) : v0(version)

class o0_2(@JvmField val b: Throwable, version: Int) : v0(version)

object m0 : v0(Int.MAX_VALUE)

object w0_2 : v0(-1)

class n0_2(@JvmField val transform: n5.p_2, @JvmField val ack: s5.k_2, @JvmField val lastState: Any?, @JvmField val callerContext: CoroutineContext)

// The store's data: b() is the flow that runs block 4 for each collector.
class g_2(private val store: c0_2) : Flow<Any?> {
    fun b(): Flow<Any?> = this

    override suspend fun collect(collector: FlowCollector<Any?>) {
        CoroutineBlock(store, null)(v5.e_2(collector))
    }
}

// 2 reads the current state, initialising the store first; 0, the data flow's start, makes the
// first collector follow the file's update notices (EmitAdapter kind 2).
class m_2(private val store: c0_2, completion: Continuation<Any?>?, private val index: Int) : n5.p_2 {
    override suspend fun invoke(value: Any?): Any? = if (index == 2) {
        if (store.p.d() is m0) store.p.d() else try {
            store.initRunner.runSuspendedTask()
            c0_2.f(store, false)
        } catch (e: Exception) {
            o0_2(e, -1)
        }
    } else synchronized(store) {
        if (store.collectors++ == 0) store.notices = store.k_3.launch { w5.c_2(store.coordinator.notices, -1).collect(EmitAdapter(2, store)) }
    }
}

// Kind 2: takeWhile's step, the flow goes on until the state is final.
class n_2(private val kind: Int, completion: Continuation<Any?>?) : n5.p_2 {
    override suspend fun invoke(value: Any?): Any? = value !is m0
}

// The data flow's end: the last collector stops following the update notices.
class o_2(private val store: c0_2, completion: Continuation<Any?>?) : n5.p_2 {
    override suspend fun invoke(value: Any?): Any? = synchronized(store) {
        if (--store.collectors == 0) store.notices?.cancel()
    }
}

// Under the coordinator's lock: runs each init task with an api over the file's data.
class k_2(private val store: c0_2, private val runner: MessagingHelper, completion: Continuation<Any?>?) : n5.p_2 {
    override suspend fun invoke(value: Any?): Any? {
        val api = j_2(store, c0_2.g(store, false).b)
        for (task in runner.third as List<*>) (task as suspend (Any?) -> Any?)(api)
        return c_2(api.data, store.coordinator.version.get())
    }
}

// The init api: a transforms the data and writes it when it changed.
class j_2(private val store: c0_2, @JvmField var data: Any?) {
    suspend fun a(transform: suspend (Any?) -> Any?): Any? {
        val next = transform(data)
        if (next != data) store.write(next as x.b_2).also { data = next }
        return data
    }
}

// When the store's scope ends: the completion runs, then the actor's queue closes with the cause,
// and updates still queued fail with it, as nothing will handle them.
class q0_2(private val completion: z_2?, private val actor: MessagingHelper) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        completion?.invoke(cause)
        val queue = actor.third as u5.c_2
        queue.close(cause)
        while (true) (queue.tryReceive().getOrNull() as n0_2? ?: break).ack.completeWith(Result.failure(cause ?: ClosedSendChannelException(null)))
    }
}

// The actor's completion: the store's state becomes final.
class z_2(private val store: c0_2) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        store.p.f(m0)
    }
}
