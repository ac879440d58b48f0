package util

import android.view.View
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import reactive.ObservableHelper

/** Rx scheduling and lifecycle-binding extensions. */

fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())

/** RxJava 2's [io.reactivex.Observable] on the computation scheduler. */
fun <T : Any> io.reactivex.Observable<T>.subscribeOnComputation(): io.reactivex.Observable<T> =
    subscribeOn(io.reactivex.schedulers.Schedulers.computation())

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T : Any> Observable<T>.subscribeTo(): Observable<T> = subscribeOnIo()

/** Works on the io scheduler, results on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMain()

/** Works and delivers on the io scheduler. */
fun <T : Any> Observable<T>.applyIoSchedulers(): Observable<T> = subscribeOnIo().observeOn(Schedulers.io())

/** Ad loading: requested on io, handled on the main thread. */
fun <T : Any> Observable<T>.asAdsObservable(): Observable<T> = applySchedulers()

/** An ad view is built on the main thread. */
fun <T : Any> Observable<T>.asAdObservable(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())

/** Placed ads are tracked on the main thread. */
fun <T : Any> Observable<T>.asTrackedObservable(): Observable<T> = observeOnMain()

/** Completes the stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = compose(ObservableHelper.forView(view))

/** Completes the stream when [owner] (an activity) is destroyed. */
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = compose(ObservableHelper.forActivity(owner))

fun <T : Any> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> = bindTo(owner)

fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = bindTo(view)

@JvmName("bindObservableToView")
fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

fun <T : Any> Observable<T>.subscribeIo(): Observable<T> = subscribeOnIo()

fun <T : Any> Observable<T>.subscribeComputation(): Observable<T> = subscribeOn(Schedulers.computation())

fun <T : Any> Observable<T>.observeMain(): Observable<T> = observeOnMain()

fun <T : Any> Observable<T>.observeIo(): Observable<T> = observeOn(Schedulers.io())

fun <T : Any> Observable<T>.observeComputation(): Observable<T> = observeOnComputation()
