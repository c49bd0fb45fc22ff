package q

fun interface a_2 {
    fun accept(value: Any?)
}
