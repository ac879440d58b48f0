package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Tells when the app comes to the foreground (an activity resumes after the app had no started activity)
 * and when it goes to the background (the last started activity stops).
 */
object AppStateHelper {
    sealed class AppStateEvent(val activity: Activity) {
        open class Foreground(activity: Activity) : AppStateEvent(activity)
        open class Background(activity: Activity) : AppStateEvent(activity)
    }

    object Event {
        class Resumed(activity: Activity) : AppStateEvent.Foreground(activity)
        class Backgrounded(activity: Activity) : AppStateEvent.Background(activity)
    }

    private val subject = PublishSubject.create<AppStateEvent>().toSerialized()
    /**
     * The activities between onStart and onStop. When this reaches zero, the app has gone to the
     * background.
     */
    private var startedActivities = 0

    // The first screen's start is not a return from the background.
    private var inBackground = false

    val events: Observable<AppStateEvent> = subject.hide()

    /** Counts the started activities from the app's start, before any activity (CoreInitializer). */
    fun register(application: Application) = application.registerActivityLifecycleCallbacks(callbacks)

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
        }

        override fun onActivityResumed(activity: Activity) {
            // Only the first resume after going to the background emits; resumes while moving
            // between screens do not.
            if (inBackground) {
                inBackground = false
                subject.onNext(Event.Resumed(activity))
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
            if (startedActivities <= 0 && !inBackground) {
                // Unbalanced stops could push the count below zero, which would delay the next
                // background event, so it is reset to zero here.
                startedActivities = 0
                inBackground = true
                subject.onNext(Event.Backgrounded(activity))
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
