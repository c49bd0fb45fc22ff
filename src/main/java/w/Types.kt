package w

object h_2 {
    fun b(type: io.flutter.view.j_2.Type) = type.ordinal
}
