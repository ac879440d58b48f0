package reactive

import android.view.View
import io.reactivex.rxjava3.core.ObservableTransformer

/**
 * Rx helpers that tie the lifetime of a stream to a view.
 */
object ViewLifecycle {
    /** Ends the stream when [view] is detached from its window. */
    @JvmStatic
    fun <T : Any> untilDetached(view: View): ObservableTransformer<T, T> = ObservableHelper.forView(view)
}
