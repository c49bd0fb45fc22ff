@file:Suppress("UNCHECKED_CAST")

package android.support.v4.media.session

// Runs each migration, a transform of the data, through the init api.
object Migrations {
    suspend fun a(migrations: List<Any?>, api: t.InitApi) {
        for (migration in migrations) api.a(migration as suspend (Any?) -> Any?)
    }
}
