package z1

import android.content.Context

object g_2 {
    lateinit var g: Context
}
