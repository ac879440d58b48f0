package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A var whose value is created by [initializer] on first read, unless it was set before. */
class LazyVar<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
