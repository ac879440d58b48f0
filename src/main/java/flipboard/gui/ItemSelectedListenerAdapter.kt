package flipboard.gui

import android.widget.AdapterView

/** A listener of a spinner's selection for those that handle only a selected item: nothing selected does nothing. */
interface ItemSelectedListenerAdapter : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
