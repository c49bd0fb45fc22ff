/*
 * Declares Consumer, a single-method callback for any value, usable as a lambda.
 */
package q

fun interface Consumer {
    fun accept(value: Any?)
}
