package flipboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import app.di.FlipboardApplication
import java.io.File

/**
 * The start command: starts the server replacement, then starts an activity as Android does
 * (LaunchActivity, or -Dstart.activity=<class> with -Dstart.extras=key=value,...), follows the
 * activities it starts, prints the texts of the last screen and of the dialogs it shows, and saves a PNG of it (-Dstart.png).
 * The app starts as for a reader who has launched it before; -Dstart.firstLaunch=true starts it as just installed.
 *
 *     mvn -q test -Dtest=AppStart [-Dstart.activity=flipboard.activities.LaunchActivity] [-Dstart.extras=k=v,...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStart.StartApp::class)
class AppStart {

    /** The app as the start command runs it: the settings of the server replacements (Flap, and Flint for the ads) are in place before it starts. */
    class StartApp : FlipboardApplication() {
        /**
         * The overrides are committed before super.onCreate, because the app reads its base URLs
         * while it starts.
         */
        override fun onCreate() {
            getSharedPreferences("flipboard_settings", 0).edit()
                .putString("pref_key_flap_base_url_override", flapserver.FlapServer().start())
                .putString("pref_key_flint_base_url_override", flint.start())
                .putString("pref_key_support_base_url_override", support.start())
                .commit()
            super.onCreate()
        }

        companion object {
            /**
             * Kept in the companion so start() can read what reached these servers after the app
             * has run.
             */
            val flint = flapserver.FlintServer()
            /**
             * The path is relative to the working directory the build runs in.
             */
            val support = supportserver.SupportServer().faqs(File("stubs/supportserver/faqs.json").readText())
        }
    }

    @Test
    fun start() {
        // A stored first launch time makes the app start for a reader who has launched it before.
        if (System.getProperty("start.firstLaunch") != "true") {
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
                .putLong("first_launch_time", System.currentTimeMillis()).commit()
        }
        val name = System.getProperty("start.activity") ?: "flipboard.activities.LaunchActivity"
        val intent = Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), name)
        // Entries without '=' are dropped. Only exact "true" or "false" becomes a Boolean extra;
        // anything else stays a String.
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            // limit = 2 keeps any later '=' in the value, so "q=a=b" gives key "q" and value
            // "a=b".
            val (key, value) = it.split('=', limit = 2)
            // "int:5" is an int extra, as screens that read getIntExtra take it
            if (value.startsWith("int:")) intent.putExtra(key, value.removePrefix("int:").toInt())
            else intent.putExtra(key, value.toBooleanStrictOrNull() ?: value)
        }
        // -Dstart.login=user:password signs in on the server replacement first, as the login screen does
        System.getProperty("start.login")?.split(':', limit = 2)?.let { (login, password) ->
            flipboard.activities.UpdateAccountActivityTest.signInAsReader(login, password)
        }
        // the comments of an item are opened from its section's feed, which is loaded by then
        if (intent.hasExtra("item_id_string")) intent.getStringExtra("sid")?.let { sid ->
            flipboard.io.SectionRequests.fetchFeed(flipboard.service.FlipboardManager.instance.user.getSectionById(sid)!!).blockingFirst()
        }
        // Follows at most 5 started activities.
        var screen = StartHarness.launch(intent)
        // -Dstart.steps=tap:Help and support;type:my question;tap:Search taps the view that shows a text, or types into the screen's text field
        System.getProperty("start.steps")?.split(';')?.map { it.split(':', limit = 2) }?.forEach { (kind, text) ->
            screen = StartHarness.step(screen, kind, text)
        }
        // -Dstart.scroll=N scrolls the screen's list N times, as a reader does (a feed asks for its ads as it scrolls)
        System.getProperty("start.scroll")?.toIntOrNull()?.let { StartHarness.scroll(screen.window.decorView, it) }
        println("Screen: ${screen.javaClass.name}")
        StartHarness.texts(screen.window.decorView).forEach { println("  $it") }
        // a dialog that the screen shows is in a window of its own
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("Dialog:")
            StartHarness.texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        // what reached the ad server replacement: its ad requests and the impressions of its ads
        StartApp.flint.placementRequests().forEach { println("Ad request: section ${it["section_id"]}") }
        // Ad ids come from the same stub file the replacement serves. Only ads with at least one
        // impression are printed.
        com.google.gson.JsonParser.parseString(File("stubs/flapserver/flint.json").readText()).asJsonObject["ads"].asJsonArray
            .map { it.asJsonObject["ad_id"].asString }
            .forEach { id -> StartApp.flint.eventCount(id, "impression").takeIf { it > 0 }?.let { println("Ad impressions: $id $it") } }
        // what reached the support service's replacement: the FAQ suggestions read and the issues' messages
        StartApp.support.faqReads().forEach { println("Support FAQ read: $it") }
        StartApp.support.issueIds().forEach { id -> StartApp.support.messages(id).forEach { println("Support message: $id $it") } }
        // The default path is target/start.png.
        val png = File(System.getProperty("start.png") ?: "target/start.png")
        StartHarness.savePng(screen, png)
        println("Saved ${png.absolutePath}")
    }
}

/** The host's part of a start: what Android would do between the app's own classes. */
object StartHarness {

    /**
     * Only the Flap override is written. commit() stores it before returning.
     */
    fun startServer() {
        // the server replacement's base URL goes where FlapBaseUrlManager reads its override
        val baseUrl = flapserver.FlapServer().start()
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", baseUrl).commit()
    }

    /** Starts the activity of [intent], then each activity that the last one starts, and returns the last. */
    fun launch(intent: Intent, maxHops: Int = 5): Activity {
        // Class.forName throws if the intent names an unknown class.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        var activity: Activity = start(type, intent)
        settle()
        repeat(maxHops) {
            // An activity may start the next one through the application context, so both shadows
            // are checked. If neither has one, the current activity is the last.
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return activity
            // A missing component or a class that cannot be loaded, such as a web page intent,
            // ends the chain.
            val nextType = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (nextType == null) {
                println("Started, not followed: $next")
                return activity
            }
            @Suppress("UNCHECKED_CAST")
            activity = start(nextType as Class<Activity>, next)
            settle()
        }
        return activity
    }

    /** Types [text] into the first text field of [activity], or taps the view that shows [text]; returns the screen then shown. */
    fun step(activity: Activity, kind: String, text: String): Activity {
        // Depth-first search in child order. A view that is not VISIBLE hides its whole subtree.
        fun find(view: View, match: (View) -> Boolean): View? = if (view.visibility != View.VISIBLE) null else if (match(view)) view
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }
        val root = activity.window.decorView
        // The cast fails if the screen has no visible EditText.
        if (kind == "type") (find(root) { it is android.widget.EditText } as android.widget.EditText).setText(text)
        else {
            // a text below the screen's fold is scrolled to, as a reader does
            fun shown() = find(root) { it is TextView && it.text?.toString() == text }
            // Up to 8 tries, scrolling once after each miss, then it fails with the missing text.
            var view = (1..8).firstNotNullOfOrNull { shown() ?: null.also { scroll(root, 1) } } ?: error("No \"$text\" on ${activity.javaClass.name}")
            // Climbs to the nearest clickable ancestor, since a row, not its text, often takes the
            // click.
            while (!view.isClickable && view.parent is View) view = view.parent as View
            view.performClick()
        }
        settle(1000)
        // Only the activity's own shadow is checked here, unlike in launch.
        val next = shadowOf(activity).nextStartedActivity ?: return activity
        // an intent that names no class (a web page) is not followed, as in launch
        if (next.component == null) return activity.also { println("Started, not followed: $next") }
        return launch(next)
    }

    /** Creates the activity of [intent] and, unless it finished in onCreate, brings it on screen. */
    fun start(type: Class<Activity>, intent: Intent): Activity {
        val controller = Robolectric.buildActivity(type, intent).create()
        // An activity that finished in onCreate is left there, and launch follows what it started.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    /** Runs the main looper until the background work that the screen waits for has come back. */
    fun settle(millis: Long = 3000) {
        // The background threads run in real time, so this waits on the wall clock and idles every
        // 50 ms. The last idle runs what was posted during the final sleep.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Scrolls the first list under [root] [times] times by 500 pixels, letting each scroll settle. */
    fun scroll(root: View, times: Int) {
        fun find(view: View): View? = if (view is androidx.recyclerview.widget.RecyclerView) view
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // With no RecyclerView on screen there is nothing to scroll.
        val list = find(root) ?: return
        repeat(times) {
            list.scrollBy(0, 500)
            // Each 500-pixel scroll gets a second to settle, so the loads it triggers can come
            // back.
            settle(1000)
        }
    }

    /**
     * Only visible, non-blank TextViews are collected, including subclasses such as buttons and
     * text fields.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        // A window that has not been laid out has size 0, so 1080×1920 is used instead.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
