package reactive

import io.reactivex.rxjava3.core.Observable

/** Something with a lifecycle whose events can be observed. */
interface LifecycleProvider<E : Any> {
    fun lifecycle(): Observable<E>
}
