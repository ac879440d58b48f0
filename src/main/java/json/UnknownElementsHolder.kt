package json

/**
 * A model that keeps the JSON elements it has no field for, so they are written back unchanged.
 */
interface UnknownElementsHolder {
    /**
     * The elements without a field, written back with the model's other fields.
     */
    var unknownElements: Map<String, Any>?
}
