/*
 * Computes a read-only property on its first read by running the initializer on the owner, then
 * returns the stored value.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyPropertyDelegate<T, out V>(private val initializer: T.(KProperty<*>) -> V) :
        ReadOnlyProperty<T, V> {
    /**
     * A sentinel marks "not yet computed", so a null result is cached too.
     */
    private var value: Any? = Uninitialized

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == Uninitialized) {
            value = thisRef.initializer(property)
        }
        return value as V
    }

    private object Uninitialized
}
