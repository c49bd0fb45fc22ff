package a1

object a_2 {
    fun k(a: String, b: String, c: String) = a + b + c
}

fun interface k_2 : c1.c_2
