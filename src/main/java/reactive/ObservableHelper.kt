package reactive

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

/** Transformers that end a stream with the life of a view or an activity. */
object ObservableHelper {
    /** Ends the stream when [view] is detached from its window. */
    @JvmStatic
    fun <T : Any> forView(view: View): ObservableTransformer<T, T> = ObservableTransformer { it.takeUntil(detaches(view)) }

    /** Ends the stream when [owner] is destroyed. */
    @JvmStatic
    fun <T : Any> forActivity(owner: LifecycleOwner): ObservableTransformer<T, T> = ObservableTransformer { it.takeUntil(destroys(owner)) }

    /** Emits once [dialog] is dismissed (destroyed); never when there is no dialog. */
    @JvmStatic
    fun untilDismissed(dialog: androidx.fragment.app.DialogFragment?): Observable<Unit> =
        if (dialog == null) Observable.never() else destroys(dialog)

    private fun detaches(view: View): Observable<Unit> = Observable.create<Unit> { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = emitter.onNext(Unit)
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }.subscribeOn(AndroidSchedulers.mainThread())

    private fun destroys(owner: LifecycleOwner): Observable<Unit> = Observable.create<Unit> { emitter ->
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = emitter.onNext(Unit)
        }
        owner.lifecycle.addObserver(observer)
        emitter.setCancellable { AndroidSchedulers.mainThread().scheduleDirect { owner.lifecycle.removeObserver(observer) } }
    }.subscribeOn(AndroidSchedulers.mainThread())
}
