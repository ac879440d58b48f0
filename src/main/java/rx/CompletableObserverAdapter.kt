package rx

import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/** A completable observer that ignores its signals: subscribe with it when only the side effects matter. */
open class CompletableObserverAdapter : DisposableCompletableObserver() {
    override fun onComplete() {}
    override fun onError(e: Throwable) {}
}
