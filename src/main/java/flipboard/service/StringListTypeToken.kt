/*
 * Type token that captures List<String> so JSON parsing keeps the generic element type.
 */
package flipboard.service

import json.JsonTypeToken

internal class StringListTypeToken : JsonTypeToken<List<String>>()
