package flipboard.service

/** Keeps the most recent API urls the app requested, newest last, for the request log. */
class NetworkTracker {
    private val urls = ArrayDeque<String>()

    @Synchronized
    fun trackNetworkUrl(url: String) {
        urls.addLast(url)
        if (urls.size > MAX_URLS) urls.removeFirst()
    }

    @Synchronized
    fun recentUrls(): List<String> = urls.toList()

    companion object {
        private const val MAX_URLS = 100
    }
}
