package a

// The push message as a map of its fields, for the Dart side.
object a_2 {
    @Suppress("DEPRECATION")
    fun A(message: h3.a0_2): Map<String, Any?> = message.data.keySet().associateWith { message.data.get(it) }
}
