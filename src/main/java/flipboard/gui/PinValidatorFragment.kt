/*
 * Builds a numeric field and a button in a vertical column. A tap on the button checks the field's
 * current text and reports the result in a short toast.
 */
package flipboard.gui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.resources.StringRes

/** Checks a PIN as typed: four digits. */
class PinValidatorFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The number input type brings up a numeric keyboard; the check below still tests each
        // character.
        val pin = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val check = Button(context).apply {
            setText(StringRes.validatePin)
            setOnClickListener {
                // Exactly four characters, all digits: "1234" passes, while "123" and "12345"
                // fail. isDigit also accepts non-ASCII digits.
                val valid = pin.text.length == 4 && pin.text.all { it.isDigit() }
                ToastUtil.show(context, context.getString(if (valid) StringRes.pinValid else StringRes.pinInvalid))
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(pin)
            addView(check)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = PinValidatorFragment()
    }
}
