/*
 * Holds the optional customizations that come with a storyboard's details.
 */
package flipboard.model

import json.SerializableBase

class Details (
    val customizations: Customizations?
) : SerializableBase()
