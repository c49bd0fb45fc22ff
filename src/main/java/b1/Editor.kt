package b1

typealias d_2 = android.content.SharedPreferences.Editor
