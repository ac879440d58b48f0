package flipboard.cache

import java.lang.reflect.Type

/** A store of objects by key, such as [LruCachePersister] keeps in memory in front of another. */
interface Persister {
    fun put(key: String, obj: Any)
    fun <T> get(key: String, type: Class<T>): T?
    fun <T> getByType(key: String, type: Type): T?
    fun dump(): MutableMap<String, Any>
    fun clear()
    fun remove(key: String)
}
