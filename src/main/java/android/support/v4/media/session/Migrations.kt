@file:Suppress("UNCHECKED_CAST")

package android.support.v4.media.session

// Runs each migration, a transform of the data, through the init api.
object Migrations {
    suspend fun migrate(migrations: List<Any?>, api: t.InitApi) {
        for (migration in migrations) api.updateData(migration as suspend (Any?) -> Any?)
    }
}
