/*
 * Builds intents for the app's screens and starts them from an activity. Most screens are
 * addressed by class-name string through intentFor, which also adds the nav_from extra. The
 * launch, section and search screens go through their own activities' factory methods instead.
 * create, openUrl and openFlipCompose only forward to another method. openWebPage hands urls to
 * whichever app handles ACTION_VIEW.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.AppConfig
import flipboard.service.Section
import resources.R

/**
 * Intents to the app's own screens.
 */
object IntentFactory {

    /**
     * The class is resolved only when the intent is started, so a misspelled name fails at
     * startActivity. The nav_from extra is put even when it is null.
     */
    private fun intentFor(context: Context, className: String, navFrom: String?): Intent =
        Intent().setClassName(context, className).putExtra("extra_nav_from", navFrom)

    /** The home screen: the carousel on phones, the table of contents on tablets. */
    @JvmStatic
    fun createMainIntent(context: Context, navFrom: String): Intent = LaunchActivity.createIntent(context, navFrom)

    /**
     * The same intent as createMainIntent.
     */
    @JvmStatic
    fun create(context: Context, navFrom: String): Intent = createMainIntent(context, navFrom)

    /** Opens the home screen, from [navFrom]. */
    @JvmStatic
    fun launch(activity: Activity, navFrom: String) = activity.startActivity(createMainIntent(activity, navFrom))

    /** The onboarding shown on the first launch. */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context, navFrom: String): Intent =
        intentFor(context, "flipboard.activities.FirstLaunchCoverActivity", navFrom)
            .putExtra("flipboard_nav_from", navFrom)

    /** The search, where the reader looks for people to follow. */
    @JvmStatic
    fun openFindFriends(activity: Activity, userId: String?, navFrom: String) =
        flipboard.gui.search.SearchPhoneActivity.start(activity, null)

    @JvmStatic
    fun openMagazine(activity: Activity, remoteId: String, navFrom: String) {
        // Opens the magazine's section screen without closing other sections, passing null for the
        // optional arguments.
        activity.startActivity(SectionActivity.createIntent(activity, remoteId, navFrom, null, null, false, null))
    }

    @JvmStatic
    fun openMagazines(activity: Activity, section: Section, navFrom: String) {
        // ProfileActivity opens on the section's remote id with its magazines shown; openFavorites
        // uses the same screen, keyed by user id with the favorites flag instead.
        activity.startActivity(intentFor(activity, "flipboard.activities.ProfileActivity", navFrom)
            .putExtra("extra_section_id", section.getRemoteId())
            .putExtra("extra_show_magazines", true))
    }

    @JvmStatic
    fun openFavorites(activity: Activity, userId: String?, navFrom: String) {
        activity.startActivity(intentFor(activity, "flipboard.activities.ProfileActivity", navFrom)
            .putExtra("extra_user_id", userId)
            .putExtra("extra_show_favorites", true))
    }

    /** The screen of the section [section] (or [sectionId]), e.g. to show something of one of its items there. */
    @JvmStatic
    fun createSectionIntent(context: Context, section: Section?, sectionId: String?, closeOtherSections: Boolean, navFrom: String): Intent =
        SectionActivity.createIntent(context, section?.getRemoteId() ?: sectionId.orEmpty(), navFrom, null, null, closeOtherSections, null)

    @JvmStatic
    fun openFeedItem(activity: Activity?, item: FeedItem, navFrom: String) {
        // Without an activity nothing is started.
        activity ?: return
        // The item is passed by its id and source url, not as an object.
        activity.startActivity(intentFor(activity, "flipboard.activities.DetailActivity", navFrom)
            .putExtra("extra_current_item", item.id)
            .putExtra("extra_item_url", item.sourceURL))
    }

    @JvmStatic
    fun openWebPage(activity: Activity, title: String?, url: String?, navFrom: String) {
        // A null url opens nothing.
        url ?: return
        // The implicit ACTION_VIEW intent goes to whichever app handles the uri; the title and
        // nav_from extras travel with it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("extra_title", title).putExtra("extra_nav_from", navFrom))
    }

    @JvmStatic
    fun openUrl(activity: Activity, title: String?, url: String?, navFrom: String) = openWebPage(activity, title, url, navFrom)

    /** The help center, at the address of the app config. */
    @JvmStatic
    fun openHelp(activity: Activity, navFrom: String) =
        openWebPage(activity, activity.getString(R.string.help), AppConfig.get().helpURLString, navFrom)

    @JvmStatic
    fun openShare(activity: Activity, sectionId: String, navFrom: String) {
        // The same ShareActivity that openCompose starts for its result, here started without a
        // result callback.
        activity.startActivity(intentFor(activity, "flipboard.activities.ShareActivity", navFrom)
            .putExtra("extra_section_id", sectionId))
    }

    /** Opens the composer to post to the section; [onResult] gets the composer's result. */
    @JvmStatic
    fun openCompose(activity: FlipboardActivity, profileSectionLink: FeedSectionLink?, sectionId: String, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) {
        // The nav_from is always "flip_compose"; the profile section id extra is null when no link
        // is given.
        val intent = intentFor(activity, "flipboard.activities.ShareActivity", "flip_compose")
            .putExtra("extra_section_id", sectionId)
            .putExtra("extra_profile_section_id", profileSectionLink?.remoteid)
        // The composer's result reaches onResult through the activity's callback for this
        // requestCode.
        activity.startActivityForResultWithCallback(intent, requestCode, onResult)
    }

    /**
     * The same as openCompose.
     */
    @JvmStatic
    fun openFlipCompose(activity: FlipboardActivity, profileSectionLink: FeedSectionLink?, sectionId: String, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) =
        openCompose(activity, profileSectionLink, sectionId, requestCode, onResult)
}
