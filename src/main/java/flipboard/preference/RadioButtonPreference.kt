/*
 * A checkbox row drawn as a radio button: clicking can turn it on but never turns it off.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import app.resources.LayoutRes

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        layoutResource = LayoutRes.preference_radio_button
    }

    override fun onClick() {
        if (!isChecked()) {
            super.onClick()
        }
    }

}
