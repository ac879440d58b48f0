/*
 * Gives Gson's TypeToken a name in this package, as json.TypeToken.
 */
package json

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
