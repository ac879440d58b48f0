package util

import android.app.Activity
import android.content.Context
import app.ui.ImageManager
import flipboard.model.FeedItem
import flipboard.util.IntentFactory

/** The image loader's fluent form: `imageLoader(context).load(image).fit().into(view)`. */
fun imageLoader(context: Context): ImageManager.Request = ImageManager.create(context)

/** Opens [url] in a browser; [fromBriefing] names where it was opened from. */
fun openWebUrl(activity: Activity, url: String?, fromBriefing: Boolean) =
    IntentFactory.openWebPage(activity, null, url, if (fromBriefing) "briefing" else "section_menu")

/** A topic's title as the app shows topics: a hashtag. */
fun topicTitle(title: CharSequence): String = title.toString().insertHashBefore()

/** The items without repeats (an item can come back in a later page of the feed). */
fun List<FeedItem>.uniqueOnly(): List<FeedItem> = distinctBy { it.id ?: it }
