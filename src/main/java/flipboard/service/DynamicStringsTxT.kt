package flipboard.service

import java.io.File

/** A file of dynamic strings (translations by language) that the server serves, and its copy on the device. */
class DynamicStringsTxT(private val staticFile: StaticFile) {
    fun getFile(): File = File(FlipboardManager.instance.context.filesDir, "static/${staticFile.filename}")
}
