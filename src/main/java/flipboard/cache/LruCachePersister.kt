/*
 * Wraps another Persister with an in-memory LruCache of up to maxSize entries and writes to the
 * wrapped persister in the background. Reads try memory first, then the wrapped persister. Writes
 * land in memory at once and wait in pending until the background task stores them.
 */
package flipboard.cache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

class LruCachePersister(val persister: Persister, maxSize: Int = 10) : Persister {
    private val cache = LruCache<String, Any>(maxSize)
    private val pending = HashMap<String, Any>()
    override fun put(key: String, obj: Any) {
        cache.put(key, obj)
        synchronized(pending) { pending[key] = obj }
        // The write runs only if pending still holds this exact object. After put(k, A) then
        // put(k, B), the first task sees B and skips, so only B is stored. remove and clear cancel
        // queued writes the same way.
        object: AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                synchronized(pending) {
                    if (pending[key] === obj) {
                        persister.put(key, obj)
                        pending.remove(key)
                    }
                }
                return null
            }
        }.execute()
    }

    override fun <T> get(key: String, type: Class<T>): T? {
        var result = cache.get(key)
        if (result == null) {
            result = persister.get(key, type)
        }
        if (result != null) {
            cache.put(key, result)
        }
        return result as T?
    }

    /**
     * Reads only the wrapped persister, so writes still waiting in pending are missing from the
     * result.
     */
    override fun dump(): MutableMap<String, Any> = persister.dump()
    override fun clear() {
        synchronized(pending) {
            pending.clear()
            cache.evictAll()
            persister.clear()
        }
    }

    override fun <T> getByType(key: String, type: Type): T? {
        var result = cache.get(key)
        if (result ==null) {
            result = persister.getByType<T>(key, type)
        }
        if (result != null) {
            cache.put(key, result)
        }
        return result as T?
    }

    override fun remove(key: String) {
        synchronized(pending) {
            pending.remove(key)
            cache.remove(key)
            persister.remove(key)
        }
    }
}
