package kotlin

// What a failed resume hands to a block: b rethrows its error, any other value passes.
class a_2(@JvmField val e: Throwable) {
    companion object {
        fun b(result: Any?) {
            if (result is a_2) throw result.e
        }
    }
}
