/*
 * Wraps an IllegalAccessException as its cause in a checked exception.
 */
package app.reflect

class ReflectiveAccessException(cause: IllegalAccessException) : Exception(cause)
