package flipboard.preference

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.settings2.DisplayModeFragment
import app.settings2.ThemeFragment
import app.ui.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

/** A setting changed on its page is kept, read back by the code that uses it, and shown on the settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lays the list out by hand at 1080 x 8000 px so every row of a settings page gets a child
     * view. Rows past the height would have none.
     */
    private fun rows(page: PreferenceFragmentCompat): List<View> {
        val list = page.listView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun aThemePickedOnItsPageIsKeptAndShown() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FLPreferenceActivity::class.java)
        val activity = Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // The click replaces the page; idling runs that fragment transaction before the next
        // lookup.
        rows(settings).first { "Theme" in texts(it) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val themes = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        assertTrue(themes is ThemeFragment)
        assertEquals("Theme", activity.toolbar.getTitle().toString())
        rows(themes).first { "Dark" in texts(it) }.performClick()
        assertEquals(ThemeManager.Mode.Dark, ThemeManager.getCurrentMode())
        // Dark is applied as AppCompat's default night mode, MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // the new theme recreates the screens; settings opened again show it
        val again = Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup().get()
        // A new activity from the same intent opens on the root page, titled "Settings".
        shadowOf(Looper.getMainLooper()).idle()
        val reopened = again.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        assertTrue(texts(rows(reopened).first { "Theme" in texts(it) }).contains("Dark"))
        assertEquals("Settings", again.toolbar.getTitle().toString())
    }

    @Test
    fun onAPhoneWithNothingChosenDisplayModeShowsScrollingAsSectionsDo() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FLPreferenceActivity::class.java)
        val controller = Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // Nothing was chosen before, so the row's summary shows the default, Scrolling.
        val row = rows(settings).first { "Display mode" in texts(it) }
        assertTrue(texts(row).toString(), texts(row).contains("Scrolling"))
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val modes = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as DisplayModeFragment
        val checked = (0 until modes.preferenceScreen.preferenceCount).map { modes.preferenceScreen.getPreference(it) as CheckBoxPreference }
            .filter { it.isChecked }.map { it.title.toString() }
        // Exactly one mode is checked, and it matches the summary on the main page.
        assertEquals(listOf("Scrolling"), checked)
        // closed, so that a theme picked later doesn't recreate it (AppCompat keeps its open screens)
        controller.pause().stop().destroy()
    }
}
