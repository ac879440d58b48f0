package helpers

import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import util.bindTo

object LifecycleBinding {
    /** [observable] ending when [owner] is destroyed. */
    @JvmStatic
    fun <T : Any> bindTo(observable: Observable<T>, owner: LifecycleOwner): Observable<T> = observable.bindTo(owner)
}

/** A topic's name as a title: its first letter upper case. */
fun String.toTopicTitle(): String = replaceFirstChar { it.titlecase() }
