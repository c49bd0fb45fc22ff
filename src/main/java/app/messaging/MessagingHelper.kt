/*
 * MessagingHelper bundles unrelated helpers behind one class with four untyped slots, first to
 * fourth, whose meaning depends on the constructor used and the kind it records. Each method casts
 * those slots to the types its own constructor stored there, so a method only works on an instance
 * built by the matching constructor. The helpers build an accessibility string, forward a queued
 * push message to Dart over a method channel, and draw a text bubble into a bitmap. Others write
 * an encrypted value or react to a storage migration, run an initialization once under a mutex,
 * and cache permission checks.
 */
package app.messaging

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.maps.android.ui.RotationLayout
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.File
import java.net.URL
import java.util.AbstractMap
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import s5.JobState
import sa.saheb.student.R

class MessagingHelper : d4.Callback, c1.Factory, s4.MethodCallHandler {

    /**
     * Records which constructor filled the slots; onSuccess and onError test only for kind 3, and
     * every other kind takes their write or forwarding path.
     */
    @JvmField val kind: Int
    /**
     * Slot meaning varies: the text for createSpannableString, the Context for kind 1, a key or
     * name string for kinds 3 and 4, the Mutex for kind 9, the init flag for kind 13.
     */
    @JvmField var first: Any? = null
    /**
     * Null here until checkWakeLockPermission runs, which then caches its Boolean in this slot for
     * the rest of the instance's life.
     */
    @JvmField var second: Any? = null
    /**
     * checkNetworkPermission caches its Boolean here the same way, treating null as not yet
     * checked.
     */
    @JvmField var third: Any? = null
    @JvmField var fourth: Any? = null

    /**
     * Kinds 11 and 13 fill specific slots; every other kind, including the kind 0 built by
     * getInstance, leaves the first three null and fourth an empty ArrayDeque.
     */
    constructor(kind: Int) {
        this.kind = kind
        if (kind == 11) {
            val logger = n4.Service(8)
            val fileSystem = n4.Service(7)
            first = HashSet<Any>()
            second = logger
            third = fileSystem
        } else if (kind == 13) {
            // onMethodCall sets this flag to true once Dart reports the background isolate as
            // initialized.
            first = AtomicBoolean(false)
            second = AtomicBoolean(false)
        } else {
            // Kind 0 & Others
            first = null
            second = null
            third = null
            fourth = ArrayDeque<Any>()
        }
    }

    /**
     * Stores all four slots exactly as passed; get() uses this constructor with kind 5.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Kind 10 keeps the scope, the handler, an unlimited channel and a counter, and ties the
     * completion callback to the scope's job.
     */
    constructor(scope: CoroutineScope, completion: t.OnActorEnd?, handler: l0.LambdaCase?) {
        this.kind = 10
        this.first = scope
        this.second = handler
        this.third = u5.Channels.create(Channel.UNLIMITED, null, 6)
        this.fourth = r4.Counter(2)

        // The lookup yields null for a scope without a Job, and then no completion handler is
        // registered.
        val parentJob = scope.coroutineContext[Job]
        parentJob?.invokeOnCompletion(t.OnScopeEnd(completion, this))
    }

    // Text bubble: the inflated layout, its rotation layout and the text view inside it
    constructor(context: Context) {
        this.kind = 1
        this.first = context
        // This drawable becomes the bubble background at the setBackgroundWithPadding call below,
        // which reads second, so second must be assigned first.
        val renderOptions = c4.BubbleDrawable(context)
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.amu_text_bubble, null) as ViewGroup
        this.second = root

        // The cast throws ClassCastException if the layout's first child is not a RotationLayout.
        val firstChild: View = root.getChildAt(0) as RotationLayout
        this.third = firstChild
        this.fourth = firstChild.findViewById<TextView>(R.id.amu_text)

        renderOptions.color = Color.WHITE
        setBackgroundWithPadding(renderOptions)

        val textView = this.fourth as TextView?
        textView?.setTextAppearance(context, R.style.amu_Bubble_TextAppearance_Dark)
    }

    /**
     * Only kind is set and every slot stays null, so both permission checks compute and cache
     * their result on first use.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 4 stores the slots in the layout that the write path of onSuccess reads: key in first,
     * plain value in second, callback in third, storage in fourth.
     */
    constructor(storage: d4.SecureStorage?, key: String?, value: String?, callback: d4.Callback?) {
        this.kind = 4
        this.fourth = storage
        this.first = key
        this.second = value
        this.third = callback
    }

    /**
     * Kind 9 serves runSuspended and runSuspendedTask: fourth is the store, first the mutex,
     * second the once-only marker, third the tasks.
     */
    constructor(lifecycle: t.PreferenceStore?, tasks: List<*>) {
        this.kind = 9
        this.fourth = lifecycle
        this.first = Mutex()
        // The result starts incomplete; completing it in runSuspendedTask is what makes later
        // calls return at once.
        this.second = s5.DeferredResult(true).apply { initParentJob(null) }
        // Keeps its own copy of the task list
        this.third = when (tasks.size) {
            0 -> emptyList<Any?>()
            1 -> listOf(tasks[0])
            else -> ArrayList(tasks)
        }
    }

    constructor(url: URL?, third: z0.m_2?, fourth: String?, first: String?) {
        this.kind = 12
        this.second = url
        this.third = third
        this.fourth = fourth
        this.first = first
    }

    constructor(controller: String?, callback: Array<String?>?, cancellable: String?, exceptionHandler: r4.ExceptionHandler?) {
        this.kind = 8
        this.first = controller
        this.second = callback
        this.fourth = cancellable
        this.third = exceptionHandler
    }

    /**
     * Kind 3 is the migration reporter: onSuccess and onError branch on it and read callback from
     * second, editor from third, storage from fourth.
     */
    constructor(service: d4.SecureStorage?, callback: d4.Callback?, flutterEngine: SharedPreferences.Editor?, listener: String?) {
        this.kind = 3
        this.fourth = service
        this.second = callback
        this.third = flutterEngine
        this.first = listener
    }

    /**
     * Returns null when there is no text; otherwise attribute spans come first, then a whole-text
     * URL span and a whole-text locale span. For text "Hello" with a non-empty URL, the URL span
     * covers 0 to 5.
     */
    fun createSpannableString(): SpannableString? {
        if (this.first == null) {
            return null
        }
        val string = SpannableString(this.first as String)
        val attributes = this.second as List<*>?
        if (attributes != null) {
            for (attribute in attributes as List<io.flutter.view.StringAttribute>) {
                // Attribute type 0 is read out verbatim, type 1 carries a locale
                val type = attribute.type.ordinal
                if (type != 0) {
                    if (type != 1) {
                        // Attributes whose type ordinal is neither 0 nor 1 add no span.
                        continue
                    }
                    // Type 1 attributes are assumed to be LocaleStringAttribute; any other class
                    // here fails the cast.
                    val locale = Locale.forLanguageTag((attribute as io.flutter.view.LocaleStringAttribute).locale)
                    string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                string.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(), attribute.start, attribute.end, 0)
            }
        }
        val url = this.fourth as String?
        if (url != null && url.isNotEmpty()) {
            string.setSpan(URLSpan(url), 0, (this.first as String).length, 0)
        }
        val languageTag = this.third as String?
        if (languageTag != null && languageTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(languageTag)
            string.setSpan(LocaleSpan(locale), 0, (this.first as String).length, 0)
        }
        return string
    }

    /**
     * With fourth null the message is only logged and dropped. With a latch, the reply goes to a
     * LatchResult; without one, invokeMethod gets a null callback and no reply is awaited.
     */
    fun handleBackgroundMessage(intent: Intent, latch: CountDownLatch?) {
        val callback = if (this.fourth == null) {
            Log.i("FLTFireBGExecutor", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.")
            return
        } else if (latch != null) {
            y4.LatchResult(latch)
        } else null

        // The extra holds a marshalled parcel of the message, which is rebuilt below.
        val byteArray = intent.getByteArrayExtra("notification")
        if (byteArray != null) {
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(byteArray, 0, byteArray.size)
                // The position must return to 0 after unmarshall, or createFromParcel would start
                // reading at the end of the data.
                parcel.setDataPosition(0)
                val parcelable = h3.PushMessage.CREATOR.createFromParcel(parcel)
                val message = a.MessageMaps.toMap(parcelable)
                val channel = this.third as s4.MethodChannel

                val args: AbstractMap<Any?, Any?> = h4.ArgumentMap(0)
                val prefs = z1.AppContext.context.getSharedPreferences("io.flutter.firebase.messaging.callback", Context.MODE_PRIVATE)
                // When no handle was ever stored, 0 is sent as the callback handle.
                val handle = prefs.getLong("user_callback_handle", 0L)

                args.put("userCallbackHandle", handle)
                args.put("message", message)

                channel.invokeMethod("MessagingBackground#onMessage", args, callback)
            } finally {
                // Recycling in finally returns the parcel even when unmarshalling or parsing
                // throws.
                parcel.recycle()
            }
        } else {
            Log.e("FLTFireBGExecutor", "RemoteMessage byte array not found in Intent.")
        }
    }

    /**
     * Needs the kind 1 constructor, since fourth must be the TextView and second the root
     * ViewGroup. The bitmap takes the measured size, and Bitmap.createBitmap throws if either
     * dimension is 0.
     */
    fun renderTextToBitmap(text: String?): Bitmap {
        val v = this.fourth as TextView?
        v?.text = text
        // Size 0 with mode UNSPECIFIED lets the bubble measure to its content size.
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val container = this.second as ViewGroup
        container.measure(spec, spec)
        val width = container.measuredWidth
        val height = container.measuredHeight
        // Layout has to run before draw so the children have their positions.
        container.layout(0, 0, width, height)

        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Clearing to transparent keeps the pixels outside the bubble shape see-through.
        b.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(b)
        container.draw(canvas)
        return b
    }

    /**
     * The container takes the drawable's own padding, so the text stays inside the bubble's
     * insets; with no padding reported, the Rect stays all zeros.
     */
    fun setBackgroundWithPadding(drawable: Drawable) {
        val container = this.second as ViewGroup
        container.background = drawable
        val r = Rect()
        drawable.getPadding(r)
        container.setPadding(r.left, r.top, r.right, r.bottom)
    }

    /**
     * A non-empty task list runs InitTasks under the store's coordinator lock; an empty or null
     * list reads the data directly. Either way the result goes to the store's cache.
     */
    suspend fun runSuspended() {
        val store = this.fourth as t.PreferenceStore
        val tasks = this.third as List<*>?
        val data: t.Data = if (tasks != null && !tasks.isEmpty()) {
            store.coordinator.withLock(t.InitTasks(store, this, null))
        } else {
            t.PreferenceStore.readData(store, false)
        }
        store.cache.update(data)
    }

    // Runs runSuspended at most once, guarded by the mutex
    suspend fun runSuspendedTask() {
        // This first check runs without the lock; the second check under the lock covers another
        // coroutine finishing the work in between.
        if (JobState.stateUpdater.get(this.second as s5.DeferredResult) !is s5.Incomplete) {
            return
        }
        val mutex = this.first as Mutex
        mutex.lock()
        try {
            if (JobState.stateUpdater.get(this.second as s5.DeferredResult) is s5.Incomplete) {
                runSuspended()
                (this.second as s5.DeferredResult).complete(Unit)
            }
        } finally {
            // Unlocking in finally frees the mutex even when runSuspended throws; the result then
            // stays incomplete, so the next call tries again.
            mutex.unlock(null)
        }
    }

    /**
     * Kind 13: the "initialized" call marks the isolate ready, replays every queued intent with no
     * latch, empties the queue and replies true. Any other method replies notImplemented.
     */
    override fun onMethodCall(methodCall: s4.MethodCall, result: s4.Result) {
        if (methodCall.method == "MessagingBackground#initialized") {
            val initDone = this.first as AtomicBoolean
            initDone.set(true)
            Log.i("FLTFireMsgService", "FlutterFirebaseMessagingBackgroundService started!")
            val lock = FlutterFirebaseMessagingBackgroundService.messagingQueue

            // The replay and the clear share one lock on the queue, so code that locks the same
            // object cannot add an intent between them.
            synchronized(lock) {
                for (intent in lock as List<Intent>) {
                    FlutterFirebaseMessagingBackgroundService.backgroundExecutor.handleBackgroundMessage(intent, null)
                }
                FlutterFirebaseMessagingBackgroundService.messagingQueue.clear()
            }
            (result as d4.ReplyResult).success(true)
        } else {
            (result as d4.ReplyResult).notImplemented()
        }
    }

    /**
     * Each call resolves all four providers again and wraps the results in a new kind 5 helper;
     * third is read as a1.Source, not c1.Provider.
     */
    override fun get(): Any {
        val executor = (this.first as c1.Provider).get() as Executor
        val dependency = (this.second as c1.Provider).get() as h1.Dependency
        val source = (this.third as a1.Source).get() as a1.Source
        val otherDependency = (this.fourth as c1.Provider).get() as h1.Dependency
        return MessagingHelper(executor, dependency, source, otherDependency, 5)
    }

    /**
     * The permission is checked once per instance, so later calls return the cached answer even if
     * the grant changes.
     */
    fun checkWakeLockPermission(context: Context): Boolean {
        if (this.second == null) {
            this.second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED
        }
        val granted = this.second as Boolean
        // The hint is logged only when the debug level is enabled.
        if (!granted && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
             Log.d("FirebaseMessaging", "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
        }
        return granted
    }

    /**
     * Cached in third the same way the wake-lock result is cached in second.
     */
    fun checkNetworkPermission(context: Context): Boolean {
        if (this.third == null) {
             this.third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
        }
        val granted = this.third as Boolean
        if (!granted && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
             Log.d("FirebaseMessaging", "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
        }
        return granted
    }

    /**
     * Kind 3 ignores value and reports success with null. Other kinds expect value to be the
     * cipher, which encrypts the string in second for storage under the key in first.
     */
    override fun onSuccess(value: Any?) {
        if (this.kind == 3) {
             Log.i("FlutterSecureStorage", "Data migration completed successfully!")
             val callback = this.second as d4.Callback
             callback.onSuccess(null)
             return
        }

        val result = value as e4.StorageCipher
        val rawKey = this.second as String
        val key = this.first as String
        val listener = this.fourth as d4.SecureStorage
        val callback = this.third as d4.Callback

        // An exception from callback.onSuccess(null) also lands in the catch below, so the write
        // and callback.onSuccess can run a second time.
        try {
             val editor = listener.preferences.edit()
             val bytes = rawKey.toByteArray(d4.SecureStorage.charset)
             // The cipher output is binary, so it is Base64-encoded to fit a string preference.
             val encoded = result.encrypt(bytes)
             // Base64.DEFAULT wraps output lines, so the stored string can contain newlines.
             val valBase64 = Base64.encodeToString(encoded, Base64.DEFAULT)
             editor.putString(key, valBase64)
             // apply() saves asynchronously, so the callback hears of success before the write
             // reaches disk.
             editor.apply()
             callback.onSuccess(null)
        } catch (e: Exception) {
             // The write is retried once only when d4.SecureStorage.shouldRetry returns true; a
             // second failure, or a false result, goes to callback.onError.
             if (d4.SecureStorage.shouldRetry(listener, "write", key, e)) {
                  try {
                      val editor = listener.preferences.edit()
                      val bytes = rawKey.toByteArray(d4.SecureStorage.charset)
                      val encoded = result.encrypt(bytes)
                      val valBase64 = Base64.encodeToString(encoded, Base64.DEFAULT)
                      editor.putString(key, valBase64)
                      editor.apply()
                      callback.onSuccess(null)
                  } catch (e2: Exception) {
                      callback.onError(e2)
                  }
             } else {
                 callback.onError(e)
             }
        }
    }

    /**
     * Kind 3: with resetOnError set, all data is deleted through the stored editor and the
     * callback is handed to deleteAll. Otherwise the callback gets a wrapped exception whose
     * message includes first.
     */
    override fun onError(e: Exception) {
        if (this.kind == 3) {
            val callback = this.second as d4.Callback
            Log.e("FlutterSecureStorage", "Data migration failed: " + e.message, e)
            val listener = this.fourth as d4.SecureStorage
            val options = listener.options
            if (options.resetOnError) {
                 Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
                 val editor = this.third as SharedPreferences.Editor
                 listener.deleteAll(editor, callback)
            } else {
                 Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
                 val msg = "Migration failed after algorithm change (${this.first as String}). Enable resetOnError=true or call deleteAll()."
                 callback.onError(Exception(msg, e))
            }
            return
        }

        // Other kinds pass the error to the callback in third unchanged.
        val callback = this.third as d4.Callback
        callback.onError(e)
    }

    fun logFormatted(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting the same on every device; the string is built even
        // when fourth is null and nothing is logged.
        val formatted = String.format(Locale.US, format, *args)
        if (this.fourth != null) {
            FlutterJNI.log(formatted)
        }
    }

    fun getNativeLibraryFile(context: Context): File {
        // On Android this maps "flutter" to "libflutter.so", placed in the app's private "lib"
        // directory, which getDir creates if it is missing.
        val name = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), name)
    }

    companion object {
        @JvmField
        var sharedInstance: MessagingHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): MessagingHelper {
            if (sharedInstance == null) {
                sharedInstance = MessagingHelper(0)
            }
            return sharedInstance!!
        }
    }
}
