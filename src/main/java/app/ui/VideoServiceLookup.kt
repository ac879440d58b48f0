package app.ui

/** How a video item plays, with the name that usage events give it. */
enum class VideoService(val usageName: String) {
    YOUTUBE("youtube"),
    NATIVE("native"),
    WEB("web"),
}

/**
 * Works out from a video item's urls, mime type and service whether it plays in YouTube, in the app's own
 * player (an H.264 stream or a video file) or in a web view.
 */
object VideoServiceLookup {
    @JvmStatic
    fun resolve(videoUrl: String?, mimeType: String?, service: String?, h264Url: String?): VideoService = when {
        service == "youtube" || videoUrl?.contains("youtube.com") == true || videoUrl?.contains("youtu.be") == true -> VideoService.YOUTUBE
        h264Url != null || mimeType?.startsWith("video/") == true -> VideoService.NATIVE
        else -> VideoService.WEB
    }
}
