package json

/**
 * Base of the models that are read from and written to JSON with [FlipmagVariables].
 */
abstract class SerializableBase
