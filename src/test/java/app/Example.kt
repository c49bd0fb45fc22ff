/*
 * Everything runs in one runBlocking coroutine, so each block finishes before the next starts,
 * except the launched fetch. The preference steps all share one store file, and the secure write,
 * spans, bitmap and library path each use their own helper.
 */
package app

import android.app.Activity
import app.coroutines.ApiMessage
import app.coroutines.CoroutineBlock
import app.coroutines.ErrorReportingBlock
import app.coroutines.HostApiImpl
import app.datastore.internal.DataStoreLambda
import app.messaging.MessagingHelper
import java.io.File
import javax.crypto.KeyGenerator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The caller's part: joins the parts as the program does and runs each job once, printing what
// comes back. Run it with the README's example command; it is not part of the test run.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Every host-API block below answers through this step, which prints the reply list.
        val reply = r4.Step({ list: List<*>? -> println("reply: $list") }, null, 0, false)
        val api = HostApiImpl { delay(10); "echo ${it.body}" }
        // Index 0 sends the message and, after the handler's 10 ms delay, replies with [echo
        // hello].
        CoroutineBlock(api, ApiMessage("hello"), reply, null, 0)(null)
        // Launched rather than awaited, so the ready call below can run; runBlocking still waits
        // for this fetch before it returns.
        launch { ErrorReportingBlock(api, reply, null, 1)(null) }
        api.ready(Result.success("ready value"))

        val javaStore = s2.JavaStore(t.PreferenceStore(File(context.filesDir, "example.preferences_pb")))
        val key = x.Key("launches")
        // Index 3 writes 3L under the key, and index 2 reads it back, with 0L as the default when
        // the key is absent.
        println("written: " + CoroutineBlock(javaStore, key, 3L, null, 3)(null))
        println("read back: " + CoroutineBlock(javaStore, key, 0L, null, 2)(null))
        // The edit replaces 3 with 4 and returns the new preferences.
        println("Java edit: " + DataStoreLambda(1, javaStore, { p: x.Preferences -> p.map[key] = 4L })(null))
        println("data: " + javaStore.store.data.flow().first())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The tracker's first value for the activity is an empty list.
        println("layout info: " + n0.WindowInfoTracker(o0.WindowBackend()).windowLayoutInfo(activity).first())

        val storage = d4.SecureStorage(context.getSharedPreferences("secure", 0), d4.SecureStorage.Options(false))
        val done = object : d4.Callback {
            override fun onSuccess(value: Any?) = println("secure write stored: " + storage.preferences.getString("pin", null)?.trim())
            override fun onError(e: Exception) = println("secure write failed: $e")
        }
        // Passing the cipher to onSuccess writes 1234 under pin and then reports through done; the
        // printed value is the stored ciphertext, not 1234.
        MessagingHelper(storage, "pin", "1234", done).onSuccess(e4.StorageCipher(KeyGenerator.getInstance("AES").generateKey()))

        val bubble = MessagingHelper(context).renderTextToBitmap("Example")
        println("bubble: ${bubble.width} x ${bubble.height}")
        println("spans: " + MessagingHelper("ab cd", null, "fr", "https://example.org", 6).createSpannableString()!!.let { s -> s.getSpans(0, s.length, Any::class.java).map { it.javaClass.simpleName } })
        println("native library: " + MessagingHelper(0).getNativeLibraryFile(context))
    }
}
