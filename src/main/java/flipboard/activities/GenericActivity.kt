/*
 * Builds one of two presenters from the integer type extra (0 for UpdatePasswordView, 1 for
 * ChangeEmailPresenter) and hosts its view. Any other type, including a missing extra read as -1,
 * is reported, and the activity finishes before any layout is set. The presenter decides whether a
 * toolbar layout with a title is used and what the intercept flag is set to, and it receives the
 * activity results.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.ui.Logger.Reporter.reportException
import flipboard.gui.actionbar.FLToolbar

/**
 * Hosts a [Presenter] picked by the type extra of the launching intent.
 */
class GenericActivity : BaseActivity() {
    /**
     * Null until onCreate picks a type, and stays null for an invalid type; the screen name then
     * falls back to unknown_generic.
     */
    private var presenter: Presenter? = null

    override val screenName: String
        get() = presenter?.pageId ?: "unknown_generic"


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val p: Presenter = when (intent.getIntExtra("extra_type", -1)) {
            0 -> UpdatePasswordView(this)
            1 -> ChangeEmailPresenter(this)
            else -> {
                reportException(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returns before setContentView, so nothing is laid out while the activity
                // finishes.
                return
            }
        }
        presenter = p



        if (p.hasToolbar()) {
            setContentView(R.layout.layout_information_page)
            val toolbar: FLToolbar = findViewById(R.id.layout_information_page_actionbar)
            setToolbar(toolbar)

            // Set title
            val title: String = p.title
            // A blank title leaves the toolbar title unset.
            if (!title.isBlank()) {
                toolbar.setTitle(title)
            }
        } else {
            setContentView(R.layout.generic_activity_view)
        }

        interceptEnabled = p.isFullScreen()

        // Both layouts must contain generic_activity_content, because the presenter's view is
        // added there in either case.
        findViewById<ViewGroup>(R.id.generic_activity_content).addView(p.view)
    }

    companion object {
        fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, GenericActivity::class.java)
                .putExtra("extra_type", type)
        }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }

    interface Presenter {

        fun hasToolbar(): Boolean {
            return true
        }

        /**
         * Value given to the activity's intercept flag.
         */
        fun isFullScreen(): Boolean {
            return true
        }

        val view: View

        /**
         * Receives the activity's onActivityResult calls.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        /**
         * Title shown on the toolbar when it is not blank.
         */
        val title: String

        /**
         * Screen name of the page.
         */
        val pageId: String?


    }
}
