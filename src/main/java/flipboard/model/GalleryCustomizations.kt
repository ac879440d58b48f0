/*
 * Holds a gallery photo's frame as a nullable list of floats.
 */
package flipboard.model

import json.SerializableBase

class GalleryCustomizations (

        val frame: MutableList<Float>?

) : SerializableBase()
