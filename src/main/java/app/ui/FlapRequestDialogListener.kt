package app.ui

import androidx.fragment.app.DialogFragment
import bi.DialogCallback
import flipboard.model.FlapObjectResult
import vj.m_2

class FlapRequestDialogListener(private val request: m_2<FlapObjectResult<*>>) : DialogCallback() {
    override fun onPositiveClick(fragment: DialogFragment) {
        request.d(gj.EditionChangedEvent())
    }
}
