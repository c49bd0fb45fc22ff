package io.flutter.view

// A string attribute over [a, b) of type c.
open class StringAttribute(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Type) {
    enum class Type { SPELL_OUT, LOCALE }
}

// A locale attribute: d is its language tag.
class LocaleStringAttribute(a: Int, b: Int, @JvmField val d: String) : StringAttribute(a, b, Type.LOCALE)
