/*
 * Shows a full-screen educational message for one user comm: title, subheader, image and an action
 * button, all read from intent extras that start writes. Tapping the button completes the user
 * comm through UserCommsManager; a long press dismisses it. Every string getter falls back to an
 * empty string when its extra is missing. A null page in start therefore yields empty texts.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.ImageManager
import app.ui.UserCommsManager
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import resources.R
import util.ViewUtils

/**
 * EDU full screen
 * includes
 *   - title
 *   - subheader
 *   - image
 *   - action button
 */

class EduFullScreenActivity : FlipboardActivity() {

    /**
     * Built from the user comm id. For example, id "abc" gives "edu_full_screen_abc", and a
     * missing id gives "edu_full_screen_". The same name is passed as the source when the comm is
     * completed.
     */
    override val screenName: String?
        get() {
            val intent = getIntent()
            val userCommId = getUserCommId(intent)
            return "edu_full_screen_$userCommId"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edu_full_screen)
        findViewById<TextView>(R.id.edu_title).text = getIntent()?.let { getTitle(it) }
        findViewById<TextView>(R.id.edu_subheader).text = getIntent()?.let { getSubheader(it) }
        findViewById<IconButton>(R.id.edu_action_button).apply {
            text = getIntent()?.let { getActionButtonTitle(it) }
            setOnClickListener(View.OnClickListener {
                v: View? -> onActionClicked(this@EduFullScreenActivity, v)
            })
        }
        findViewById<ImageView>(R.id.edu_image).run {
            val url = getImageUrl(getIntent())
            // A blank URL means start had no image for the current theme. The placeholder drawable
            // id from the extras is shown instead, defaulting to a transparent system background.
            if (url.isBlank()) {
                val drawableId = getImageDrawableId(getIntent())
                setImageResource(drawableId)
            } else {
                ImageManager.create(this@EduFullScreenActivity).load(url).into(this)
            }
        }
        findViewById<IconButton>(R.id.edu_action_button).setOnLongClickListener { onActionLongClicked(this@EduFullScreenActivity) }
    }

    companion object {
        private val actionButtonTitleKey = "intentExtraKeyEduFullScreenActionButtonTitle"

        private val imageDrawableIdKey = "intentExtraKeyEduFullScreenImageDrawableId"

        private val imageUrlKey = "intentExtraKeyEduFullScreenImageUrl"

        private val subheaderKey = "intentExtraKeyEduFullScreenSubheader"

        private val titleKey = "intentExtraKeyEduFullScreenTitle"

        private val userCommIdKey = "intentExtraKeyEduUserCommId"

        /**
         * Marks the user comm complete, with this screen's name as its source.
         */
        private fun onActionClicked(activity: EduFullScreenActivity, v: View?) {
            val intent = activity.getIntent()
            val userCommId = getUserCommId(intent)
            UserCommsManager.completeUserComm(userCommId, activity, activity.screenName)
        }

        /**
         * Returns false, so the long press is not reported as handled.
         */
        private fun onActionLongClicked(activity: EduFullScreenActivity): Boolean {
            val intent = activity.getIntent()
            val userCommId = getUserCommId(intent)
            UserCommsManager.dismissUserComm(userCommId)
            return false
        }

        private fun getActionButtonTitle(intent: Intent): String {
            return intent.getStringExtra(actionButtonTitleKey) ?: ""
        }

        private fun getImageDrawableId(intent: Intent): Int {
            return intent.getIntExtra(imageDrawableIdKey, android.R.drawable.screen_background_light_transparent)
        }

        private fun getImageUrl(intent: Intent): String {
            return intent.getStringExtra(imageUrlKey) ?: ""
        }

        private fun getSubheader(intent: Intent): String {
            return intent.getStringExtra(subheaderKey) ?: ""
        }

        private fun getTitle(intent: Intent): String {
            return intent.getStringExtra(titleKey) ?: ""
        }

        private fun getUserCommId(intent: Intent): String {
            return intent.getStringExtra(userCommIdKey) ?: ""
        }

        /**
         * Opens this screen; the activity reads everything from the extras set here. The image URL
         * is the dark image's medium URL in night mode and the regular one otherwise. It is null
         * when the page or image is missing.
         */
        fun start(
                context: Context,
                userCommId: String,
                page: UserCommsPage?,
                placeholderImageResourceId: Int,
                primaryActionDisplay: String
        ) {
            val intent = Intent(context, EduFullScreenActivity::class.java)
            intent.putExtra(titleKey, page?.title)
            intent.putExtra(subheaderKey, page?.text)
            val url = if (ViewUtils.isNightMode(context)) page?.darkImage?.mediumURL else page?.image?.mediumURL
            intent.putExtra(imageUrlKey, url)
            intent.putExtra(imageDrawableIdKey, placeholderImageResourceId)
            intent.putExtra(actionButtonTitleKey, primaryActionDisplay)
            intent.putExtra(userCommIdKey, userCommId)
            context.startActivity(intent)
        }
    }
}
