package flipboard.activities

import android.content.ComponentName
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.ViewModelProvider
import flipboard.gui.section.ArticleShareHelper
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A screen that keeps its state in an [ActivityViewModel] and shows a section's items.
 */
abstract class BaseActivity : FlipboardActivity() {

    /** Whether this screen was opened from inside the app rather than from outside (a link, a notification). */
    var launchedByFlipboard = false

    /** Whether the screen was opened by the Seneca (Samsung) integration. */
    var openedFromSeneca = false

    /** True when the screen finishes during creation, before its state was set up. */
    var finishing = false
        protected set

    open val viewModel: ActivityViewModel by lazy { createViewModel() }

    /** The section this screen shows, if any. */
    open val section: Section? get() = null

    /** The items currently shown. */
    open val feedItems: List<FeedItem>? get() = null

    open fun createViewModel(): ActivityViewModel = ViewModelProvider(this).get(ActivityViewModel::class.java)

    /** The session with the browser's Custom Tabs, in which [ArticleShareHelper] opens articles, once it is bound. */
    var customTabsSession: CustomTabsSession? = null
        private set
    private var customTabsConnection: CustomTabsServiceConnection? = null

    /** Runs once when the screen is back after it handed an article over to the browser. */
    var sessionEndListener: (() -> Unit)? = null

    override fun onStart() {
        super.onStart()
        val browser = if (ArticleShareHelper.isCustomTabsEnabled) CustomTabsClient.getPackageName(this, null) else null
        if (browser != null && customTabsConnection == null) {
            val connection = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                    client.warmup(0)
                    customTabsSession = client.newSession(null)
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    customTabsSession = null
                }
            }
            if (CustomTabsClient.bindCustomTabsService(this, browser, connection)) customTabsConnection = connection
        }
    }

    override fun onResume() {
        super.onResume()
        sessionEndListener?.let {
            sessionEndListener = null
            it()
        }
    }

    override fun onStop() {
        customTabsConnection?.let { unbindService(it) }
        customTabsConnection = null
        customTabsSession = null
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        launchedByFlipboard = intent.getBooleanExtra("launched_by_flipboard_activity", launchedByFlipboard)
        openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false)
        super.onCreate(savedInstanceState)
    }
}
