package reactive

import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.observers.DisposableSingleObserver

/** An observer that ignores every signal: subscribe with it when only the side effects of the stream matter. */
open class ObserverAdapter<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}

typealias SimpleObserver<T> = ObserverAdapter<T>

typealias EmptyObserver<T> = ObserverAdapter<T>

/** A single's observer that ignores its result and error: subscribe with it when only the side effects matter. */
open class SingleObserverAdapter<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {}
    override fun onError(e: Throwable) {}
}
