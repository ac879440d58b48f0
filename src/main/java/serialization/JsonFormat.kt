package serialization

import kotlinx.serialization.json.Json

/**
 * The kotlinx.serialization format of the app's JSON: keys it does not know are skipped.
 */
val jsonFormat = Json { ignoreUnknownKeys = true }
