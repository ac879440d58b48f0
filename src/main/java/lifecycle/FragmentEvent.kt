package lifecycle

/** The lifecycle events a fragment emits to its observers. */
enum class FragmentEvent {
    ATTACH, CREATE, CREATE_VIEW, START, STOP, DESTROY_VIEW, DESTROY, DETACH
}
