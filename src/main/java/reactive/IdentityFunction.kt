package reactive

import io.reactivex.rxjava3.functions.Function

/** Returns its argument, e.g. to flatten a stream of lists with flatMapIterable. */
class IdentityFunction<T : Any> : Function<T, T> {
    override fun apply(t: T): T = t
}
