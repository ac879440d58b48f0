package flipboard.gui

import android.app.Activity
import android.view.View

/** Views and strings looked up when first used: `val title by ViewBindings.bind<TextView>(this, R.id.title)`. */
object ViewBindings {
    fun <T : View> bind(activity: Activity, id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { activity.findViewById<T>(id) }

    fun <T : View> bindView(view: View, id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { view.findViewById<T>(id) }

    fun bindString(activity: Activity, id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { activity.getString(id) }
}
