package c1

fun interface c_2 {
    fun get(): Any
}

interface b_2 : c_2
