/*
 * An AsyncTask whose background step subscribes an empty Observable through subscribeOnComputation
 * and returns the Disposable; nothing is emitted.
 */
package flipboard.service

import android.os.AsyncTask
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import util.subscribeOnComputation

internal class ComputationNoopTask : AsyncTask<Any, Any, Disposable>() {
    override fun doInBackground(vararg params: Any): Disposable = Observable.empty<Any>().subscribeOnComputation().subscribe()
}
