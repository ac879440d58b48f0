package util

import app.ui.Logger
import g7.c_2
import g7.d_2

/** The YouTube player of the video screen. */
object YouTubeHelper {
    @JvmField
    val logger: Logger = Logger.create("youtube")

    const val DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY"

    /** A player fragment that gives [listener] its player once it is set up. */
    @JvmStatic
    fun createPlayerFragment(listener: c_2.b_2): d_2 = d_2().also { it.z0(DEVELOPER_KEY, listener) }
}
