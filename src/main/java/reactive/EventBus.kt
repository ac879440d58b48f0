package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Broadcasts events of type [T] to whoever observes [events] at the time of posting. */
open class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun events(): Observable<T> = subject

    fun post(event: T) = subject.onNext(event)

    fun emit(event: T) = post(event)
}
