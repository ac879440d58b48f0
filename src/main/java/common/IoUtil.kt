package common

import java.io.Closeable
import java.io.File
import java.io.IOException

object IoUtil {
    /** Deletes [file], a folder with all it holds. */
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
