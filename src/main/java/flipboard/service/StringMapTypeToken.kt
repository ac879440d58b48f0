/*
 * Type token for Map<String, *>, which the dynamic-strings loader uses to parse JSON objects.
 */
package flipboard.service

import json.JsonTypeToken

internal class StringMapTypeToken : JsonTypeToken<Map<String, *>>()
