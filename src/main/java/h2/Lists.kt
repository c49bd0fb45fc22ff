package h2

object d_2 {
    fun m(value: Any?): List<Any?> = java.util.Collections.singletonList(value)
}
