package rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/** Turns a list into a stream of its elements (for flatMap). */
class FlattenIterable<T : Any> : Function<Iterable<T>, Observable<T>> {
    override fun apply(items: Iterable<T>): Observable<T> = Observable.fromIterable(items)
}
