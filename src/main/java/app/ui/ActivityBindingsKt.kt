package app.ui

import android.view.View
import cj.DisplayUtils
import flipboard.activities.FlipboardActivity
import gj.ObservableHelper
import vj.m_2

fun <T> m_2<T>.bindToView(bindable: View): m_2<T> {
    return this.h(ObservableHelper.forView(bindable))
}

fun <T> m_2<T>.bindToActivity(bindable: FlipboardActivity): m_2<T> {
    return this.h(ObservableHelper.forActivity(bindable))
}

fun <T> m_2<T>.bindToActivityIfPresent(bindable: FlipboardActivity?): m_2<T> {
    return bindable?.let {
        this.bindToActivity(it)
    } ?: this
}

fun View.activityFromView(): FlipboardActivity {
    return DisplayUtils.findActivity(context) as FlipboardActivity
}
