/*
 * Writes the given map to the file through JsonHelper.writeToFile on a named thread once start()
 * is called.
 */
package flipboard.service

import json.JsonHelper
import java.io.File

internal class DynamicStringsWriter(private val map: Map<String, Any>?, private val file: File) : Thread("write-localized-dynamicstrings") {
    override fun run() {
        JsonHelper.writeToFile(map, file)
    }
}
