/*
 * Maps item actions to drawables. No method reads its service argument, so every service gets the
 * same icons; only the like icon changes, following isLiked.
 */
package app.ui

import app.resources.R
import flipboard.model.ConfigService

/** The icons of a service's actions on items. */
object ServiceIconHelper {
    @JvmStatic
    fun getShareIconRes(service: ConfigService): Int = R.drawable.ic_share

    @JvmStatic
    fun getReplyIconRes(service: ConfigService): Int = R.drawable.ic_comment

    @JvmStatic
    fun getLikeIconRes(service: ConfigService, isLiked: Boolean): Int = if (isLiked) R.drawable.ic_liked else R.drawable.ic_like
}
