/*
 * Provides property delegates and lazies that fetch views or resources the first time they are
 * read and keep the result. View delegates go through LazyView or ViewRef. These run a finder
 * until it returns a view, then cache that view. When the finder returns null, they throw
 * IllegalStateException naming the property. Resource lookups use Kotlin's lazy.
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Lazily looks up views and resources on first access.
 */
object ViewBinders {
    fun bindView(view: View, id: Int): ViewRef = ViewRef { view.findViewById(id) }

    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> =
        LazyView { holder.itemView.findViewById(id) }

    fun <V : View> bindView(activity: Activity, id: Int): ReadOnlyProperty<Any?, V> = LazyView { activity.findViewById(id) }

    /**
     * Pixel offset truncates and pixel size rounds: 1.5 px gives 1 here and 2 from
     * lazyDimenPixelSize.
     */
    fun lazyDimension(context: Context, id: Int): Lazy<Int> = lazy { context.resources.getDimensionPixelOffset(id) }

    fun lazyDimenPixelSize(context: Context, id: Int): Lazy<Int> = lazy { context.resources.getDimensionPixelSize(id) }

    fun lazyDimensionPixelSize(view: View, id: Int): Lazy<Int> = lazyDimenPixelSize(view.context, id)

    fun bindDimen(view: View, id: Int): Lazy<Int> = lazyDimenPixelSize(view.context, id)

    fun lazyString(view: View, id: Int): Lazy<String> = lazy { view.context.getString(id) }

    fun lazyColor(view: View, id: Int): Lazy<Int> = lazy { ContextCompat.getColor(view.context, id) }
}

private class LazyView<V : View>(private val finder: () -> V?) : ReadOnlyProperty<Any?, V> {
    private var view: V? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        // A null result is not cached, so each later read runs the finder again and throws again
        // if it still finds nothing.
        return view ?: (finder() ?: throw IllegalStateException("View ID for '${property.name}' not found."))
            .also { view = it }
    }
}

/** A view looked up when first read; its type is the one of the property that it is delegated to. */
class ViewRef(private val finder: () -> View?) {
    private var view: View? = null

    /**
     * The cast is unchecked, so a mismatched view type fails with ClassCastException where the
     * property's value is used.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <V : View> getValue(thisRef: Any?, property: KProperty<*>): V =
        (view ?: (finder() ?: throw IllegalStateException("View ID for '${property.name}' not found.")).also { view = it }) as V
}

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = LazyView { findViewById(id) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = LazyView { findViewById(id) }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> = LazyView { findViewById(id) }

/**
 * Before the fragment has a view, view is null and the read throws. Once found, the view stays
 * cached in the delegate.
 */
fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> = LazyView { view?.findViewById(id) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    LazyView { itemView.findViewById(id) }

/**
 * The results of findViewById are not checked here, so a missing id puts null into the list rather
 * than throwing.
 */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): Lazy<List<V>> =
    lazy { ids.map { id -> itemView.findViewById<V>(id) } }

fun <V : View> View.bindViews(vararg ids: Int): Lazy<List<V>> = lazy { ids.map { id -> findViewById<V>(id) } }

/**
 * Unlike ViewBinders.bindDimen, this gives the raw Float dimension, unrounded.
 */
fun View.bindDimen(id: Int): Lazy<Float> = lazy { resources.getDimension(id) }

fun View.bindString(id: Int): Lazy<String> = lazy { resources.getString(id) }

fun View.lazyResource(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun bindColor(holder: RecyclerView.ViewHolder, id: Int): Lazy<Int> =
    lazy { ContextCompat.getColor(holder.itemView.context, id) }

fun bindColor(view: View, id: Int): Lazy<Int> = lazy { ContextCompat.getColor(view.context, id) }

fun Activity.bindColor(id: Int): Lazy<Int> = lazy { ContextCompat.getColor(this, id) }

fun <V : View> Activity.bind(id: Int): ReadOnlyProperty<Activity, V> = bindView(id)

fun Activity.bindInteger(id: Int): Lazy<Int> = lazy { resources.getInteger(id) }
