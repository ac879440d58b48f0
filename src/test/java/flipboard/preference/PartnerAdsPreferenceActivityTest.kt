/*
 * Checks that the ad-override settings screen opens from a long press on the About screen's
 * version row, and that a value typed into its dialog is stored and shown. The test marks the
 * application debuggable, builds AboutActivity, long-presses the version layout, and builds
 * PartnerAdsPreferenceActivity from the intent that started. It lays out the preference list by
 * hand so its rows exist, clicks the Ad override row, and types into the dialog's text field and
 * confirms. Finally it reads the value back from AdOverrideSettings and from the first
 * preference's summary.
 */
package flipboard.preference

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.activities.AboutActivity
import flipboard.service.AdOverrideSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import resources.R

/** The ad overrides, opened from the About screen (a long press on the version, in debug builds). */
@RunWith(RobolectricTestRunner::class)
class PartnerAdsPreferenceActivityTest {

    /**
     * Collects non-blank TextView texts depth first; EditText is a TextView, so its text is
     * included too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aLongPressOnTheVersionOpensTheAdOverridesAndAnOverrideIsKept() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the debuggable flag on the application info, so the About screen runs as in a debug
        // build.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val about = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup().get()
        about.findViewById<View>(R.id.version_layout).performLongClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PartnerAdsPreferenceActivity::class.java.name, started.component!!.className)

        val activity = Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java, started).setup().get()
        // Runs queued main-thread work so the preference fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        val list = page.listView
        // An exact 1080 by 5000 layout gives the list room to create rows for the preferences
        // checked below; the rows are captured right after.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Flint", "Ad override", "(No override)")))

        rows.first { "Ad override" in texts(it) }.performClick()
        // This dialog is the framework AlertDialog, not the AppCompat one, and its text field is
        // found inside the android.R.id.custom container.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        (dialog.findViewById<View>(android.R.id.custom) as ViewGroup).let { custom ->
            fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(custom)!!.setText("native-video")
        }
        // Confirming and then idling applies the value before it is read back.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stored override must equal the typed text.
        assertEquals("native-video", AdOverrideSettings.getAdOverride())
        // the row tells the override now in force
        assertEquals("native-video", (page.preferenceScreen.getPreference(0) as PreferenceGroup).getPreference(0).summary)
    }
}
