package e5

object p_2 {
    val i: List<Any?> = emptyList()
}
