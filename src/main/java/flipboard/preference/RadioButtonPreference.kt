package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import app.resources.LayoutRes

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        Q0(LayoutRes.preference_radio_button)
    }

    override fun Z() {
        if (!W0()) {
            super.Z()
        }
    }

}
