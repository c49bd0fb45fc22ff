package a1

fun interface k_2 : c1.c_2
