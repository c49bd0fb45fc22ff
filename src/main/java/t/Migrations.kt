/*
 * Applies migrations in list order, each seeing the data the one before it left.
 */
@file:Suppress("UNCHECKED_CAST")

package t

// Runs each migration, a transform of the data, through the init api.
object Migrations {
    suspend fun migrate(migrations: List<Any?>, api: InitApi) {
        for (migration in migrations) api.updateData(migration as suspend (Any?) -> Any?)
    }
}
