/*
 * Delegates read or write their entry on every access, so nothing is cached.
 */
package util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Properties kept in shared preferences; a null key keeps the value under the property's name. */
object PreferenceDelegates {
    fun string(prefs: SharedPreferences, key: String?, defaultValue: String? = null): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            // With a null key, a property named lastTab is stored under "lastTab", so renaming it
            // strands the saved value.
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs.getString(key ?: property.name, defaultValue)

            // Setting null removes the entry, so the next read gives defaultValue; apply() updates
            // memory at once and writes to disk later.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
                prefs.edit().putString(key ?: property.name, value).apply()
        }

    fun boolean(prefs: SharedPreferences, key: String?, defaultValue: Boolean): ReadWriteProperty<Any?, Boolean> =
        object : ReadWriteProperty<Any?, Boolean> {
            // getBoolean throws ClassCastException when the entry holds another type.
            override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = prefs.getBoolean(key ?: property.name, defaultValue)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
                prefs.edit().putBoolean(key ?: property.name, value).apply()
        }
}
