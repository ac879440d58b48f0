package flipboard.service

/** Hands user requests (board changes...) in order to the user event bus, on the main thread. */
object SyncQueue {
    @JvmStatic
    fun enqueue(request: UserRequest) {
        FlipboardManager.instance.post { User.eventBus.post(request) }
    }
}
