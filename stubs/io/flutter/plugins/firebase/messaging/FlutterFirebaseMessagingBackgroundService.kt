/*
 * The executor must be assigned before it is read.
 */
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import app.messaging.MessagingHelper
import java.util.LinkedList

// Stand-in for the push plugin's background service: only its queue of intents that came before
// the Dart side was ready (also the queue's lock), and its background executor.
class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField val messagingQueue: MutableList<Intent> = LinkedList()
        lateinit var backgroundExecutor: MessagingHelper
    }
}
