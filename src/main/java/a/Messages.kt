/*
 * Builds a map with one entry per key in the push message's Bundle, each holding that key's value.
 */
package a

// The push message as a map of its fields, for the Dart side.
object MessageMaps {
    @Suppress("DEPRECATION")
    fun toMap(message: h3.PushMessage): Map<String, Any?> = message.data.keySet().associateWith { message.data.get(it) }
}
