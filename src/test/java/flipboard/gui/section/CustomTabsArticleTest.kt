/*
 * Runs two Robolectric tests of the detail screen's view-on-web action with the Custom Tabs
 * preference turned on. Before each test, setUp stores the preference and makes the Custom Tabs
 * connection action unbindable. Each test then calls viewOnWeb, which starts a detail screen for
 * one item of a topic section against a local test server and fires the toolbar's view-on-web menu
 * action. When installBrowser has first registered a fake browser package, the next started intent
 * must be a Custom Tabs view intent with a share button and two menu items. Without that browser,
 * it must start another DetailActivity for the same item.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.DetailActivity
import flipboard.gui.actionbar.FLToolbar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * With the Custom Tabs setting, the detail's "view on web" opens the article in the browser's Custom Tab,
 * with its share button and its flip and comments menu items (ArticleShareHelper).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CustomTabsArticleTest.App::class)
class CustomTabsArticleTest {
    /**
     * Reading serverUrl inside the lambda starts the server only on the first read, and every
     * later read reuses the same address.
     */
    class App : ServerApp({ serverUrl })
    companion object {
        private val serverUrl: String by lazy { FlapServer().start() }
        // Package name of the fake browser: installBrowser registers both components under it, and
        // the first test expects the tab intent to be addressed to it.
        private const val BROWSER = "com.example.browser"
    }

    @Before
    fun setUp() {
        // commit() writes synchronously, so the setting is stored before any screen of the test is
        // started.
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putBoolean("pref_key_use_chrome_custom_tabs", true)
            .commit()
        // the browser's Custom Tabs service doesn't answer the binding here: the tab opens without a session
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }

    /**
     * Registers, in Robolectric's package manager, an activity that answers ACTION_VIEW for http
     * data in the default category and a service that answers the Custom Tabs connection action.
     * The first test calls this and the second test leaves it out.
     */
    private fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val page = ComponentName(BROWSER, "$BROWSER.Main")
        pm.addActivityIfNotPresent(page)
        pm.addIntentFilterForActivity(page, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
        })
        val tabs = ComponentName(BROWSER, "$BROWSER.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    /**
     * Starts DetailActivity on item tech-1 of the topic section and lets it settle, then fires the
     * view-on-web menu item by its id. The caller reads what was started from the returned
     * activity's shadow.
     */
    private fun viewOnWeb(): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("sid", "flipboard/topic%2Ftechnology")
            .putExtra("extra_current_item", "tech-1")
        // The cast of Class<DetailActivity> to Class<Activity> is an unchecked generic cast, since
        // generics are erased at run time; the annotation only silences that warning.
        @Suppress("UNCHECKED_CAST")
        val detail = StartHarness.start(DetailActivity::class.java as Class<Activity>, intent)
        // Runs the screen's pending work before the toolbar and its menu are looked up.
        StartHarness.settle()
        val toolbar = detail.findViewById<FLToolbar>(app.resources.IdRes.toolbar)
        toolbar.menu.performIdentifierAction(app.resources.IdRes.menu_item_view_on_web, 0)
        return detail
    }

    @Test
    fun viewOnWebOpensTheArticleInACustomTab() {
        installBrowser()
        // nextStartedActivity takes the oldest intent this activity started that no earlier call
        // has consumed, or null if there is none.
        val tab = shadowOf(viewOnWeb()).nextStartedActivity

        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://news.example/tech/chip"), tab.data)
        assertEquals(BROWSER, tab.`package`)
        assertEquals(Uri.parse("https://flipboard.com/"), tab.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER))
        // The !! makes a missing action-button bundle, or a missing menu list below, fail the test
        // at that line.
        val button = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE)!!
        assertEquals("Share", button.getString(CustomTabsIntent.KEY_DESCRIPTION))
        val menu = tab.getParcelableArrayListExtra<Bundle>(CustomTabsIntent.EXTRA_MENU_ITEMS)!!
        // Titles are compared in order: the flip item first, then Comments.
        assertEquals(listOf("Flip into a magazine", "Comments"), menu.map { it.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE) })
    }

    @Test
    fun withoutABrowserThatHasCustomTabsTheArticleOpensInTheApp() {
        // With no browser package registered, the test expects the next start to be DetailActivity
        // again, carrying the same current-item extra.
        val next = shadowOf(viewOnWeb()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals("tech-1", next.getStringExtra("extra_current_item"))
    }
}
