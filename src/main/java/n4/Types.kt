package n4

class b_2(@JvmField val kind: Int)
