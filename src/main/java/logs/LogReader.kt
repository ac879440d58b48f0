package logs

/** The app's recent log lines (its own logcat), or "" where the log can't be read. */
fun readLog(): String = try {
    Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "2000")).inputStream.bufferedReader().use { it.readText() }
} catch (e: java.io.IOException) {
    ""
}
