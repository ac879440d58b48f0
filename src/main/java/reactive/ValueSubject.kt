package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** Holds the latest value of type [T] and replays it to new observers. */
class ValueSubject<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    val value: T?
        get() = subject.value

    fun events(): Observable<T> = subject.hide()

    @Synchronized
    fun emit(value: T) = subject.onNext(value)
}
