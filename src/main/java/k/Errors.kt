package k

object e0_2 {
    fun m(message: String): Nothing = throw IllegalStateException(message)
}
