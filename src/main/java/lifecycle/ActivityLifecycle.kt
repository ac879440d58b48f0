package lifecycle

/** The lifecycle events an activity emits to its observers. */
enum class ActivityLifecycle {
    CREATE, START, RESUME, PAUSE, STOP, DESTROY
}
