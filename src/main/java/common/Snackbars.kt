package common

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

object Snackbars {
    /** Shows the text [textRes] in a snackbar at the bottom of [view] for [duration] (a Snackbar.LENGTH_ value). */
    @JvmStatic
    fun show(view: View, activity: Activity, textRes: Int, duration: Int): Snackbar =
        Snackbar.make(view, activity.getString(textRes), duration).also { it.show() }
}
