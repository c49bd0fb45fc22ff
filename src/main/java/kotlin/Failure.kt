/*
 * Wraps a Throwable so it can pass through code as an ordinary value and be rethrown where it is
 * read.
 */
package kotlin

// What a failed resume hands to a block: throwOnFailure rethrows its error, any other value passes.
class Failure(@JvmField val exception: Throwable) {
    companion object {
        fun throwOnFailure(result: Any?) {
            if (result is Failure) throw result.exception
        }
    }
}
