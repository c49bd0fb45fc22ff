package io.flutter.view

// A string attribute over [a, b) of type c.
open class j_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Type) {
    enum class Type { SPELL_OUT, LOCALE }
}

// A locale attribute: d is its language tag.
class h_2(a: Int, b: Int, @JvmField val d: String) : j_2(a, b, Type.LOCALE)
