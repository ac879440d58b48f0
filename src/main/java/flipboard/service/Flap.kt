package flipboard.service

/** The Flap API's callback types (see [FlapService]). */
object Flap {
    interface ResponseCallback<T> : FlapService.ResponseCallback<T>
}
