package util

import java.util.concurrent.CopyOnWriteArrayList

/** Receives the messages of a [SimplePackageItem] it observes. */
interface Observer<in T, in M, in D> {
    fun update(observable: T, msg: M, arg: D?)
}

/** An object that notifies its [Observer]s synchronously with a message [M] and an argument [D]. */
open class SimplePackageItem<T, M, D> {
    protected val observerList: MutableList<Observer<T, M, D>> = CopyOnWriteArrayList()

    fun addObserver(observer: Observer<T, M, D>) {
        observerList.add(observer)
    }

    fun removeObserver(observer: Observer<T, M, D>) {
        observerList.remove(observer)
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyObservers(msg: M, arg: D?) {
        for (observer in observerList) observer.update(this as T, msg, arg)
    }
}
