/*
 * Holds one process-wide Context; reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package z1

import android.content.Context

object AppContext {
    lateinit var context: Context
}
