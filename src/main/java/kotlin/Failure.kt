package kotlin

// What a failed resume hands to a block: b rethrows its error, any other value passes.
class Failure(@JvmField val e: Throwable) {
    companion object {
        fun b(result: Any?) {
            if (result is Failure) throw result.e
        }
    }
}
