package app.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Hands each value it is given to its current observers; it never ends and never fails. */
class Relay<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun accept(value: T) = subject.onNext(value)

    fun observe(): Observable<T> = subject.hide()
}
