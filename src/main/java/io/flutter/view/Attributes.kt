/*
 * Describes attributes that span a character range of a string, either spell-out or a locale.
 */
package io.flutter.view

// A string attribute over [start, end) of its type.
open class StringAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
    enum class Type { SPELL_OUT, LOCALE }
}

// A locale attribute: locale is its language tag.
class LocaleStringAttribute(start: Int, end: Int, @JvmField val locale: String) : StringAttribute(start, end, Type.LOCALE)
