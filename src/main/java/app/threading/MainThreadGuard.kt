package app.threading

import android.os.Looper
import reactive.ResultObserver
import signals.Signals

fun checkMainThread(observer: ResultObserver<*>): Boolean {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        observer.onSuccess(Signals.complete())
        observer.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))
        return false
    }
    return true
}
