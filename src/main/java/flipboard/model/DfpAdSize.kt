package flipboard.model

import json.SerializableBase

/**
 * A size an ad slot accepts from Google Ad Manager, in dp.
 */
class DfpAdSize(@JvmField val height: Int, @JvmField val width: Int) : SerializableBase()
