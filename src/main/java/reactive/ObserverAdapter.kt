package reactive

import io.reactivex.rxjava3.observers.DisposableObserver

/** An observer that ignores every signal: subscribe with it when only the side effects of the stream matter. */
open class ObserverAdapter<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}

typealias SimpleObserver<T> = ObserverAdapter<T>

typealias EmptyObserver<T> = ObserverAdapter<T>
