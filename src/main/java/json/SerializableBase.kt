package json

/**
 * Base of the models that are read from and written to JSON with [FlipmagVariables].
 */
abstract class SerializableBase {
    /** The model as JSON, as it is kept in the preferences and read back with [FlipmagVariables.fromJson]. */
    override fun toString(): String = FlipmagVariables.toJson(this)
}
