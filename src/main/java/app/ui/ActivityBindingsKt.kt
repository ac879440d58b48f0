/*
 * Extension functions that tie an Observable's lifetime to a View or a FlipboardActivity by
 * composing it with the transformer ObservableHelper returns. They also find the FlipboardActivity
 * that hosts a View.
 */
package app.ui

import android.view.View
import util.DisplayUtils
import flipboard.activities.FlipboardActivity
import reactive.ObservableHelper
import io.reactivex.rxjava3.core.Observable

fun <T : Any> Observable<T>.bindToView(bindable: View): Observable<T> {
    return this.compose(ObservableHelper.forView(bindable))
}

fun <T : Any> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return this.compose(ObservableHelper.forActivity(bindable))
}

/**
 * With a null activity the stream comes back unchanged and unbound.
 */
fun <T : Any> Observable<T>.bindToActivityIfPresent(bindable: FlipboardActivity?): Observable<T> {
    return bindable?.let {
        this.bindToActivity(it)
    } ?: this
}

@JvmName("findActivityFromView")
fun activityFromView(view: View): FlipboardActivity = view.activityFromView()

/**
 * The cast throws if findActivity returns null or an activity that is not a FlipboardActivity.
 */
fun View.activityFromView(): FlipboardActivity {
    return DisplayUtils.findActivity(context) as FlipboardActivity
}
