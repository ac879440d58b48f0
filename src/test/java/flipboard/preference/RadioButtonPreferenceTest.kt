package flipboard.preference

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A radio button of a settings group is chosen by a tap and stays chosen when tapped again. */
@RunWith(RobolectricTestRunner::class)
class RadioButtonPreferenceTest {

    @Test
    fun aChosenRadioButtonStaysChosenWhenTappedAgain() {
        val row = RadioButtonPreference(RuntimeEnvironment.getApplication())
        assertFalse(row.isChecked)
        row.performClick()
        assertTrue(row.isChecked)
        // A second tap keeps it checked, unlike a two-state toggle.
        row.performClick()
        assertTrue(row.isChecked)
    }
}
