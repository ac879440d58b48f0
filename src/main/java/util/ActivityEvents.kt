/*
 * Turns activity resumes into a stream of Ready events. The lifecycle callbacks are registered on
 * the application only the first time events() reads the lazy property, so resumes before that are
 * never seen. Each subscriber gets only the resumes after it subscribes, since the subject keeps
 * no past events.
 */
package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app's activities as they come up: [Event.Ready] when one has resumed, so that work which needs a screen
 * on (the install referrer, dialogs) can start then.
 */
object ActivityEvents {
    sealed class Event(val activity: Activity) {
        class Ready(activity: Activity) : Event(activity)
    }

    /**
     * Serialized so that onNext calls coming from different threads reach subscribers one at a
     * time.
     */
    private val subject = PublishSubject.create<Event>().toSerialized()

    private val registered: Observable<Event> by lazy {
        (FlipboardManager.instance.appContext.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = subject.onNext(Event.Ready(activity))
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // hide() returns a plain Observable, so callers of events() can't cast it back and emit
        // into the subject.
        subject.hide()
    }

    @JvmStatic
    fun events(): Observable<Event> = registered
}
