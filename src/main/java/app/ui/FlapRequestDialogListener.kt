/*
 * Holds a prepared request and subscribes to it with an EditionChangedEvent subscriber only when
 * the positive button is clicked.
 */
package app.ui

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FlapObjectResult
import events.EditionChangedEvent
import io.reactivex.rxjava3.core.Observable

class FlapRequestDialogListener(private val request: Observable<FlapObjectResult<*>>) : DialogCallback() {
    override fun onPositiveClick(fragment: DialogFragment) {
        request.subscribe(EditionChangedEvent())
    }
}
