/*
 * Declares Provider, whose get answers a non-null value, and Factory, a Provider subtype.
 */
package c1

fun interface Provider {
    fun get(): Any
}

interface Factory : Provider
