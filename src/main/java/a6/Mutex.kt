package a6

import kotlinx.coroutines.sync.Mutex

class c_2 : Mutex by Mutex() {
    suspend fun c() = lock(null)

    fun e(owner: Any?) = unlock(owner)
}
