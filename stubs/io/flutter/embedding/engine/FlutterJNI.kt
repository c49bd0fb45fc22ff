/*
 * Logs at info level under the tag flutter.
 */
package io.flutter.embedding.engine

import android.util.Log

// Stand-in for the Flutter engine's native bridge: only its log, which writes the line to logcat.
class FlutterJNI {
    companion object {
        @JvmStatic
        fun log(message: String) {
            Log.i("flutter", message)
        }
    }
}
