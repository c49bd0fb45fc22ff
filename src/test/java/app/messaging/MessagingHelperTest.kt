/*
 * Drives MessagingHelper through its constructor forms, each of which selects one job. The jobs
 * are an encrypted write with a retry rule, the migration result, background message dispatch over
 * a method channel, bubble rendering, accessibility spans, cached permission checks, a
 * provider-backed factory, engine logging and the native library path. All tests share the secure
 * SharedPreferences file and record callback outcomes in reports, in call order.
 */
package app.messaging

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcel
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.view.StringAttribute
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessagingHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("secure", 0)
    private val reports = mutableListOf<Any?>()
    private val callback = object : d4.Callback {
        override fun onSuccess(value: Any?) { reports += "ok" }
        override fun onError(e: Exception) { reports += e }
    }

    private fun storage(resetOnError: Boolean) = d4.SecureStorage(prefs, d4.SecureStorage.Options(resetOnError))

    @Test
    fun writeStoresTheValueEncryptedUnderTheKey() {
        val key = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()
        MessagingHelper(storage(false), "pin", "1234", callback).onSuccess(e4.StorageCipher(key))
        // The stored string is Base64 of a 12-byte GCM nonce followed by the ciphertext and its
        // 128-bit tag. So the plaintext never appears, and only the same key opens it.
        val sealed = Base64.decode(prefs.getString("pin", null), 0)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("1234"))
        assertEquals("1234", String(cipher.doFinal(sealed, 12, sealed.size - 12)))
        assertEquals(listOf("ok"), reports)
    }

    @Test
    fun aFailedWriteIsRetriedOnceOnlyWithResetOnError() {
        val cipher = e4.StorageCipher(KeyGenerator.getInstance("AES").generateKey())
        var failures = 0
        var calls = 0
        val failing = object : d4.Callback {
            // Throws from onSuccess for the first failures calls; calls keeps the count and is
            // reset before each helper.
            override fun onSuccess(value: Any?) { if (calls++ < failures) error("report failed") else reports += "ok" }
            override fun onError(e: Exception) { reports += e.message }
        }
        failures = 1
        // Without resetOnError, the throw from onSuccess goes to onError once: report failed.
        MessagingHelper(storage(false), "pin", "1", failing).onSuccess(cipher)
        // With resetOnError, one failure is retried, and the retry reports ok.
        MessagingHelper(storage(true), "pin", "1", failing.also { calls = 0 }).onSuccess(cipher)
        failures = 2
        // With two failures the single retry also throws, so report failed is reported again.
        MessagingHelper(storage(true), "pin", "1", failing.also { calls = 0 }).onSuccess(cipher)
        // An 8-byte DES key fails the write, and the InvalidKeyException reaches onError.
        MessagingHelper(storage(false), "pin", "1", callback).onSuccess(e4.StorageCipher(SecretKeySpec(ByteArray(8), "DES")))
        assertEquals(listOf("report failed", "ok", "report failed"), reports.take(3))
        assertTrue(reports[3] is java.security.InvalidKeyException)
    }

    @Test
    fun aFailedMigrationDeletesAllWithResetOnErrorOrReportsTheAlgorithm() {
        prefs.edit().putString("a", "1").commit()
        // A finished migration, onSuccess(null), just reports ok.
        MessagingHelper(storage(false), callback, prefs.edit(), "AES").onSuccess(null)
        val cause = Exception("no key")
        // Without resetOnError, a failed migration keeps the data and reports a wrapped error.
        MessagingHelper(storage(false), callback, prefs.edit(), "AES").onError(cause)
        assertEquals("1", prefs.getString("a", null))
        // With resetOnError, it deletes every entry instead and reports ok.
        MessagingHelper(storage(true), callback, prefs.edit(), "AES").onError(cause)
        assertNull(prefs.getString("a", null))
        val failure = reports[1] as Exception
        // The message names the algorithm that was passed in, and the original failure is its
        // cause.
        assertEquals("Migration failed after algorithm change (AES). Enable resetOnError=true or call deleteAll().", failure.message)
        assertSame(cause, failure.cause)
        assertEquals(listOf("ok", failure, "ok"), reports)
    }

    /**
     * The notification extra holds the marshalled parcel bytes of a PushMessage; the parcel is
     * recycled only after marshall has copied them out.
     */
    private fun intent(id: String) = Intent().putExtra("notification", Parcel.obtain().run {
        h3.PushMessage(Bundle().apply { putString("id", id) }).writeToParcel(this, 0)
        marshall().also { recycle() }
    })

    @Test
    fun queuedMessagesReachTheDartSideOnceItIsInitialized() {
        // Dispatch reads the user callback handle from this preferences file through AppContext,
        // so both are set first.
        z1.AppContext.context = context
        context.getSharedPreferences("io.flutter.firebase.messaging.callback", 0).edit().putLong("user_callback_handle", 42L).commit()
        val calls = mutableListOf<s4.MethodCall>()
        val executor = MessagingHelper(13).apply {
            // The channel records each call and answers success.
            third = s4.MethodChannel { call, result -> calls += call; result.success(null) }
            // fourth must be set, here to 7L, or messages are dropped with the no-handler log that
            // the next test checks.
            fourth = 7L
        }
        FlutterFirebaseMessagingBackgroundService.backgroundExecutor = executor
        // Two intents wait in the queue as if they had arrived before the Dart side was ready.
        FlutterFirebaseMessagingBackgroundService.messagingQueue += listOf(intent("1"), intent("2"))
        val answers = mutableListOf<Any?>()
        // The initialized call drains the queue in order into onMessage calls that carry handle 42
        // and the message map, then answers [true]. The other method's answer is recorded as null.
        executor.onMethodCall(s4.MethodCall("MessagingBackground#initialized", null), d4.ReplyResult { answers += it })
        executor.onMethodCall(s4.MethodCall("other", null), d4.ReplyResult { answers += it })
        assertEquals(listOf("MessagingBackground#onMessage", "MessagingBackground#onMessage"), calls.map { it.method })
        assertEquals(listOf(42L to mapOf("id" to "1"), 42L to mapOf("id" to "2")), calls.map { (it.arguments as Map<*, *>).let { a -> a["userCallbackHandle"] to a["message"] } })
        assertTrue(FlutterFirebaseMessagingBackgroundService.messagingQueue.isEmpty())
        assertEquals(listOf(listOf(true), null), answers)
        val latch = CountDownLatch(1)
        // The latch is counted down when the channel answers, so its count is 0 after the call
        // returns.
        executor.handleBackgroundMessage(intent("3"), latch)
        assertEquals(0L, latch.count)
    }

    @Test
    fun messagesWithoutAHandlerOrDataAreDroppedWithALog() {
        val calls = mutableListOf<s4.MethodCall>()
        val executor = MessagingHelper(13).apply { third = s4.MethodChannel { call, _ -> calls += call } }
        // No handler is set yet, so the message is dropped with the first log.
        executor.handleBackgroundMessage(intent("1"), null)
        executor.fourth = 7L
        // A handler is set but the notification extra is missing, so the message is dropped with
        // the second log.
        executor.handleBackgroundMessage(Intent(), null)
        assertTrue(calls.isEmpty())
        assertEquals(listOf("A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.", "RemoteMessage byte array not found in Intent."),
            ShadowLog.getLogsForTag("FLTFireBGExecutor").map { it.msg })
    }

    @Test
    fun aLongerTextRendersAWiderBubble() {
        val bubble = MessagingHelper(context)
        val short = bubble.renderTextToBitmap("Hi")
        val long = bubble.renderTextToBitmap("Hello there, a longer label")
        // Bitmaps are ARGB_8888, and their width grows with the text.
        assertEquals(Bitmap.Config.ARGB_8888, short.config)
        assertTrue(short.width > 0 && short.height > 0)
        assertTrue(long.width > short.width)
    }

    @Test
    fun spansFollowTheAttributesUrlAndLanguage() {
        // Without text there is no spannable string.
        assertNull(MessagingHelper(null, null, null, null, 6).createSpannableString())
        val attributes = listOf(StringAttribute(0, 2, StringAttribute.Type.SPELL_OUT), io.flutter.view.LocaleStringAttribute(3, 5, "fr"))
        // SPELL_OUT over 0..2 becomes a verbatim TtsSpan, and the fr attribute becomes a
        // LocaleSpan over 3..5. The language de becomes a LocaleSpan over the whole 0..5, and the
        // URL becomes one URLSpan.
        val text = MessagingHelper("ab cd", attributes, "de", "https://example.org", 6).createSpannableString()!!
        val tts = text.getSpans(0, 5, TtsSpan::class.java).single()
        assertEquals("android.type.verbatim" to (0 to 2), tts.type to (text.getSpanStart(tts) to text.getSpanEnd(tts)))
        val locales = text.getSpans(0, 5, LocaleSpan::class.java).map { it.locale!!.toLanguageTag() to (text.getSpanStart(it) to text.getSpanEnd(it)) }
        assertEquals(setOf("fr" to (3 to 5), "de" to (0 to 5)), locales.toSet())
        assertEquals("https://example.org", text.getSpans(0, 5, URLSpan::class.java).single().url)
        // An empty attribute list with an empty language and URL adds no spans.
        assertTrue(MessagingHelper("ab", emptyList<Any>(), "", "", 6).createSpannableString()!!.getSpans(0, 2, Any::class.java).isEmpty())
    }

    @Test
    fun permissionChecksFollowTheGrantAndKeepTheFirstAnswer() {
        shadowOf(context as android.app.Application).grantPermissions("android.permission.WAKE_LOCK")
        val helper = MessagingHelper(0, false)
        assertTrue(helper.checkWakeLockPermission(context))
        assertFalse(helper.checkNetworkPermission(context))
        shadowOf(context).grantPermissions("android.permission.ACCESS_NETWORK_STATE")
        // The first answer is kept per helper, so the later grant shows only in a new helper.
        assertFalse(helper.checkNetworkPermission(context))
        assertTrue(MessagingHelper(0, false).checkNetworkPermission(context))
    }

    @Test
    fun getResolvesEveryProviderAgainOnEachCall() {
        var n = 0
        val executor = c1.Provider { Executor { it.run() } }
        val dependency = c1.Provider { object : h1.Dependency { val id = n++ } }
        val source = a1.Source { a1.Source { n } }
        val factory = MessagingHelper(executor, dependency, source, dependency, 5)
        // Each get resolves every provider again, and the dependency provider runs twice per get.
        // So two gets leave n at 4 with four distinct ids.
        val first = factory.get() as MessagingHelper
        val second = factory.get() as MessagingHelper
        assertEquals(5, first.kind)
        assertEquals(4, n)
        assertTrue(first.first is Executor && first.third is a1.Source)
        assertTrue(setOf(first.second, first.fourth, second.second, second.fourth).size == 4)
    }

    @Test
    fun formattedLinesGoToTheEngineLogThroughTheSharedInstance() {
        assertSame(MessagingHelper.getInstance(), MessagingHelper.getInstance())
        // String formatting applies, so %.2f%% with 12.5 logs 12.50%.
        MessagingHelper.getInstance().logFormatted("%.2f%%", 12.5)
        MessagingHelper.getInstance().logFormatted("%d items", 3)
        // A separately built helper's line does not reach the flutter log.
        MessagingHelper(0, false).logFormatted("dropped")
        assertEquals(listOf("12.50%", "3 items"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }

    @Test
    fun theNativeLibraryIsInThePrivateLibFolder() {
        // The parent is getDir(lib, 0), so the path follows the app's private data folder.
        val file = MessagingHelper(0).getNativeLibraryFile(context)
        assertEquals(context.getDir("lib", 0), file.parentFile)
        assertEquals("libflutter.so", file.name)
    }
}
